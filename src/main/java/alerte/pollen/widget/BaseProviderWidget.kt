/*
 * Refreshes home-screen pollen widgets. For each widget id, updateWidget reads a city id from
 * preferences under the subclass prefix plus that id. It then fetches the city's forecast
 * asynchronously, passes the pollen count, city name, active pollens and update time to
 * setupWidget, and pushes the filled RemoteViews to the AppWidgetManager. Subclasses choose the
 * key prefix and layout, and onDeleted removes the same preference keys.
 */
package alerte.pollen.widget

import alerte.pollen.data.repository.CityRepository
import alerte.pollen.domain.entities.CityForecast
import alerte.pollen.domain.interactor.GetCityForecastInteractor
import alerte.pollen.utils.PollenUtil.getActivePollens
import alerte.pollen.utils.PollenUtil.countPollen
import alerte.pollen.utils.PollenUtil.getUserSensitivesPollen
import alerte.pollen.utils.getPref
import alerte.pollen.utils.removePref

import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.RemoteViews

import io.reactivex.SingleObserver
import io.reactivex.disposables.Disposable

import timber.log.Timber

abstract class BaseProviderWidget : AppWidgetProvider() {

    /**
     * Preference keys are this prefix followed by the widget id, so a prefix "P_" and widget 42
     * give "P_42"; updateWidget and onDeleted must build the key the same way.
     */
    abstract fun getWidgetPrefix (): String;
    /**
     * Layout resource that a new RemoteViews is built from on every updateWidget call.
     */
    abstract fun getWidgetLayoutId (): Int;

    override fun onUpdate(
        context: Context?,
        appWidgetManager: AppWidgetManager?,
        appWidgetIds: IntArray?,
    ) {
        Timber.d("======> onUpdate appWidgetIds = $appWidgetIds")
        // A null id array, context or manager means no widget is refreshed; otherwise every id is
        // updated on its own.
        appWidgetIds?.let { widgetIds ->
            for (i in widgetIds.indices) {
                if (context != null && appWidgetManager != null) {
                    updateWidget(
                        context,
                        appWidgetManager,
                        widgetIds[i])
                }
            }
        }
    }

    fun updateWidget(
        context: Context,
        appWidgetManager: AppWidgetManager,
        widgetId: Int
    ) {
        Timber.d("======> updateWidget id = $widgetId")
        // Falls back to an empty string when no city was stored; blank ids are treated as
        // unconfigured and the widget is left untouched.
        val cityId = context.getPref().getString(getWidgetPrefix() + widgetId, "")
        Timber.d("======> cityId = $cityId")
        if (cityId != null && !cityId.isBlank()) {
            // The views are created before the asynchronous fetch and captured by the observer,
            // which fills them once the forecast arrives.
            val views =
                RemoteViews(context.packageName, getWidgetLayoutId())

            GetCityForecastInteractor(context, CityRepository)
                .setCityId(cityId)
                .execute(object : SingleObserver<CityForecast> {
                    override fun onSuccess(cityForecast: CityForecast) {
                        Timber.d("=====> onSuccess")
                        // The count combines this forecast with the pollens the user marked as
                        // sensitive.
                        val pollen = countPollen(cityForecast, getUserSensitivesPollen())
                        // Normalises the case, so "PARIS" becomes "Paris".
                        val cityName =
                            cityForecast.cityName.toLowerCase()
                                .capitalize()
                        val cityId = cityForecast.cityId
                        setupWidget(
                            context,
                            widgetId, getWidgetLayoutId(),
                            views,
                            pollen,
                            cityName,
                            getActivePollens(cityForecast),
                            cityForecast.updated,
                            cityId,
                        );
                        // The widget is redrawn only on success; on error the stack trace is
                        // printed and the widget keeps its previous content.
                        appWidgetManager.updateAppWidget(widgetId, views)
                    }

                    override fun onError(e: Throwable) {
                        e.printStackTrace();
                    }

                    override fun onSubscribe(d: Disposable) {
                    }
                })
        }
    }

    override fun onReceive(context: Context, intent: Intent) {
        super.onReceive(context, intent)
        Timber.d("======> onReceive")
    }

    override fun onRestored(
        context: Context,
        oldWidgetIds: IntArray,
        newWidgetIds: IntArray
    ) {
        super.onRestored(context, oldWidgetIds, newWidgetIds)
        Timber.d("======> onRestored")
    }

    override fun onEnabled(context: Context) {
        super.onEnabled(context)
        Timber.d("======> onEnabled")
    }

    override fun onDisabled(context: Context) {
        super.onDisabled(context)
        Timber.d("======> onDisabled")
    }

    override fun onDeleted(context: Context?, appWidgetIds: IntArray?) {
        appWidgetIds?.let {
            context?.let { appContext ->
                appWidgetIds.forEach {
                    Timber.d("=====> onDeleted widgetId=${it} removePref ${getWidgetPrefix() + it.toString()}")
                    // Drops the stored city id of each deleted widget so a stale entry does not
                    // outlive it.
                    appContext.removePref(getWidgetPrefix() + it)
                }
            }
        }
        // The base class is called after the preferences are cleaned up.
        super.onDeleted(context, appWidgetIds);
    }

    override fun onAppWidgetOptionsChanged(
        context: Context,
        appWidgetManager: AppWidgetManager,
        appWidgetId: Int,
        newOptions: Bundle?
    ) {
        super.onAppWidgetOptionsChanged(
            context,
            appWidgetManager,
            appWidgetId,
            newOptions
        )
        Timber.d("======> onAppWidgetOptionsChanged")
    }
}
