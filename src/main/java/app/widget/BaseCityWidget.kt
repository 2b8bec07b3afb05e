/*
 * Renders one city's pollen forecast into a home-screen widget layout, using a city id kept in
 * preferences under prefPrefix followed by the widget id, with abstract layoutId and prefPrefix
 * supplied by subclasses. onUpdate passes each id to updateWidget, which reads the city id, skips
 * widgets without one, and otherwise launches a coroutine that collects a refreshed forecast flow
 * from a lazily created ConfigureWidgetViewModel into WidgetResultHandler. The handler counts
 * pollens against the view model's user sensitivities, fills the RemoteViews through setupWidget
 * and pushes them to AppWidgetManager. onDeleted drops each widget's stored city id, and a
 * configure broadcast opens ConfigureLargeWidgetActivity for the widget it names.
 */
package app.widget

import alerte.pollen.ui.widget.ConfigureLargeWidgetActivity
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.ContextThemeWrapper
import android.widget.RemoteViews
import app.platform.getPrefs
import app.platform.removePref
import app.pollen.CityForecast
import app.pollen2.countPollen
import app.pollen2.getActivePollens
import app.theme.ThemeRes
import app.result.Outcome
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.launch
import app.logging.Logger

abstract class BaseCityWidget : AppWidgetProvider() {
    /**
     * Holds the id from the last updateWidget call on this instance and stays null until then.
     * onReceive falls back to it for a configure action that names no widget.
     */
    private var appWidgetId: Int? = null

    /**
     * Created on the first configured update of this instance and reused afterwards;
     * WidgetResultHandler reads its userSensitivePollens with a non-null assertion, so it must be
     * set before the forecast coroutine starts.
     */
    private var viewModel: ConfigureWidgetViewModel? = null

    abstract val layoutId: Int

    /**
     * For a prefix p and widget 7 the preference key is "p7", so each widget keeps its own city
     * and two subclasses with different prefixes never share keys.
     */
    abstract val prefPrefix: String

    fun loadCityId(context: Context, appWidgetId: Int): String? {
        // Falls back to an empty string when no key exists, which updateWidget treats the same as
        // an unconfigured widget.
        return context.getPrefs().getString(prefPrefix + appWidgetId, "")
    }

    fun openConfigureActivity(
        context: Context,
        appWidgetId: Int,
    ) {
        val intent = Intent(context, ConfigureLargeWidgetActivity::class.java)
        // A receiver context has no activity task, so Android requires this flag to start an
        // activity from it.
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId)
        context.startActivity(intent)
    }

    fun updateWidget(
        context: Context,
        appWidgetManager: AppWidgetManager,
        appWidgetId: Int,
    ) {
        Logger.log("======> updateWidget id = $appWidgetId")
        this.appWidgetId = appWidgetId
        val cityId = loadCityId(context, appWidgetId)
        Logger.log("======> cityId = $cityId")

        // An empty or blank id only logs; the widget's views are left untouched and no activity is
        // started here.
        return if (cityId.isNullOrEmpty() or cityId.isNullOrBlank()) {
            Logger.log("======> widget is not configured yet. Start configure activity.")
        } else {
            // The theme wrapper makes setupWidget resolve resources with the widget theme, while
            // RemoteViews only takes the package name and layout id.
            val localContext = ContextThemeWrapper(context, ThemeRes.widget)
            val views = RemoteViews(localContext.packageName, layoutId)
            if (viewModel == null) {
                viewModel = ConfigureWidgetViewModel()
            }
            // A fresh scope on the Default dispatcher per call is not tied to the receiver, so the
            // collection keeps running after onUpdate returns.
            val coroutineScope = CoroutineScope(Dispatchers.Default)
            coroutineScope.launch {
                // cityId is non-null here because of the check above. The forecast is fetched
                // again.
                viewModel?.getCityFlow(cityId!!, true)?.collect(
                    WidgetResultHandler(
                        this@BaseCityWidget,
                        localContext,
                        appWidgetId,
                        views,
                        appWidgetManager
                    )
                )
            }
        }
    }

    override fun onAppWidgetOptionsChanged(
        context: Context?,
        appWidgetManager: AppWidgetManager?,
        appWidgetId: Int,
        newOptions: Bundle?,
    ) {
        super.onAppWidgetOptionsChanged(context, appWidgetManager, appWidgetId, newOptions)
        Logger.log("======> onAppWidgetOptionsChanged")
    }

    override fun onDeleted(
        context: Context?,
        appWidgetIds: IntArray?,
    ) {
        // With a null context or id array nothing is removed, but the superclass is still told
        // about the deletion.
        if (context != null && appWidgetIds != null) {
            for (appWidgetId in appWidgetIds) {
                Logger.log("=====> onDeleted widgetId=$appWidgetId removePref $prefPrefix$appWidgetId")
                context.removePref(prefPrefix + appWidgetId)
            }
        }
        super.onDeleted(context, appWidgetIds)
    }

    override fun onDisabled(context: Context?) {
        super.onDisabled(context)
        Logger.log("======> onDisabled")
    }

    override fun onEnabled(context: Context?) {
        super.onEnabled(context)
        Logger.log("======> onEnabled")
    }

    override fun onReceive(
        context: Context?,
        intent: Intent?,
    ) {
        // The superclass dispatches the standard widget broadcasts to onUpdate, onDeleted and the
        // other callbacks before the configure check below.
        super.onReceive(context, intent)
        Logger.log("======> onReceive")
        val action = intent?.action
        Logger.log("======> action = $action")
        when (action) {
            // Only the configure action is handled here; every other action ends after the
            // superclass dispatch.
            AppWidgetManager.ACTION_APPWIDGET_CONFIGURE -> {
                // Each broadcast reaches a new provider, so the widget is the one the intent names.
                intent!!.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId ?: AppWidgetManager.INVALID_APPWIDGET_ID).let {
                    Logger.log("======> appWidgetId = $it")
                    // With no id extra and no earlier updateWidget call on this instance, the
                    // fallback is INVALID_APPWIDGET_ID and nothing is opened.
                    if (it != AppWidgetManager.INVALID_APPWIDGET_ID) {
                        openConfigureActivity(context!!, it)
                    }
                }
            }
        }
    }

    override fun onRestored(
        context: Context?,
        oldWidgetIds: IntArray?,
        newWidgetIds: IntArray?,
    ) {
        super.onRestored(context, oldWidgetIds, newWidgetIds)
        Logger.log("======> onRestored")
    }

    override fun onUpdate(
        context: Context?,
        appWidgetManager: AppWidgetManager?,
        appWidgetIds: IntArray?,
    ) {
        Logger.log("======> onUpdate appWidgetIds = $appWidgetIds")
        if (appWidgetIds != null && context != null && appWidgetManager != null) {
            // Each id is updated independently in array order, and each configured one launches
            // its own forecast coroutine.
            repeat(appWidgetIds.size) { index ->
                updateWidget(context, appWidgetManager, appWidgetIds[index])
            }
        }
    }

    /**
     * Reuses the same RemoteViews for every outcome the forecast flow emits, so a later emission
     * overwrites what an earlier one set.
     */
    class WidgetResultHandler(
        private val widget: BaseCityWidget,
        private val wrapper: ContextThemeWrapper,
        private val appWidgetId: Int,
        private val views: RemoteViews,
        private val appWidgetManager: AppWidgetManager,
    ) : FlowCollector<Outcome<CityForecast>> {
        override suspend fun emit(value: Outcome<CityForecast>) {
            onResult(value)
        }

        private suspend fun onResult(result: Outcome<CityForecast>) {
            // A success with a null forecast is ignored, and a failure is only logged, so the
            // widget keeps whatever it last showed.
            if (result.isSuccess) {
                val cityForecast = result.value
                if (cityForecast != null) {
                    Logger.log("=====> onSuccess")
                    // The count uses an empty sensitivity list when the view model has not yet
                    // collected a user.
                    val countPollen = countPollen(cityForecast, widget.viewModel!!.userSensitivePollens)
                    val cityName =
                        cityForecast.cityName.lowercase().capitalize()
                    setupWidget(
                        wrapper,
                        appWidgetId,
                        widget.layoutId,
                        views,
                        countPollen,
                        cityName,
                        getActivePollens(cityForecast),
                        cityForecast.updated,
                        cityForecast.cityId,
                    )
                    // Sent only after setupWidget has filled the views, so the home screen
                    // receives the complete update at once.
                    appWidgetManager.updateAppWidget(appWidgetId, views)
                }
            } else if (result.isFailure) {
                Logger.log("=====> onFailure error=${result.error?.message}")
            }
        }
    }
}
