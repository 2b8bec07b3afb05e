/*
 * Lets the user pick a city for a home-screen widget, saves the choice and draws the widget, then
 * returns the widget id to the host, with subclasses supplying the remote layout and the
 * preference key prefix. Control runs from onCreate, which collects the view model's cities,
 * through CitiesCollector and the paid-option response, to the city spinner. Submit then saves the
 * city under a per-widget key and collects the city's forecast with ForecastResultHandler, which
 * fills the RemoteViews, pushes them to AppWidgetManager and finishes with RESULT_OK.
 * selectedCity, canUsePaidWidgetOption and appWidgetId are the state these steps share, and
 * showLoading and hideLoading bracket each wait.
 */
package app.widget

import alerte.pollen.R
import alerte.pollen.ui.views.LoadingCircularProgress
import android.app.Activity
import android.appwidget.AppWidgetManager
import android.content.Intent
import android.os.Bundle
import android.view.ContextThemeWrapper
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.LinearLayout
import android.widget.RemoteViews
import android.widget.Spinner
import android.widget.TextView
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import app.base.BaseActivity
import app.logging.Logger
import app.platform.editPrefs
import app.pollen.City
import app.pollen.CityForecast
import app.pollen2.countPollen
import app.pollen2.getActivePollens
import app.result.Outcome
import kotlinx.coroutines.flow.FlowCollector
import java.util.Timer
import java.util.TimerTask

/**
 * The configuration screen for an AppWidget.
 */

abstract class WidgetConfigureActivity : BaseActivity() {

    /**
     * Layout of the widget's RemoteViews, used both to build them in updateWidget and when
     * ForecastResultHandler fills them through WidgetHelper.
     */
    abstract fun getRemoteLayoutId(): Int
    /**
     * Prefix of the preference key under which saveWidgetCity stores the chosen city id; the
     * widget id is appended to it.
     */
    abstract fun getPreferenceKeyPrefix(): String

    // Reads the widget id from the intent extras the first time it is needed.
    private fun resolveAppWidgetId(): Int {
        // While the extras hold no id, the cached value stays INVALID_APPWIDGET_ID, so every later
        // call reads the intent again.
        if (appWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
            appWidgetId = intent.extras?.getInt(
                AppWidgetManager.EXTRA_APPWIDGET_ID,
                AppWidgetManager.INVALID_APPWIDGET_ID
            ) ?: AppWidgetManager.INVALID_APPWIDGET_ID
        }
        return appWidgetId
    }

    /**
     * Set by the spinner listener to the city at the chosen position; onSubmitClicked and
     * updateWidget read it.
     */
    var selectedCity: City? = null
    private var appWidgetId: Int = AppWidgetManager.INVALID_APPWIDGET_ID
    /**
     * Stays false until canUsePaidWidgetOptionResponse parses a true answer, so until then a
     * submit only shows the paid option.
     */
    private var canUsePaidWidgetOption = false
    private var loadingIndicator: LoadingCircularProgress? = null
    private var contentLayout: LinearLayout? = null
    var submitButton: Button? = null
    private var noCitiesMessage: TextView? = null
    private var paidOptionLayout: LinearLayout? = null
    private var closeButton: Button? = null
    private var viewModel: ConfigureWidgetViewModel? = null


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Logger.log("=====> onCreate")
        setContentView(getLayoutResId())
        noCitiesMessage = findViewById(R.id.no_cities_found)
        loadingIndicator = findViewById(R.id.loading_indicator)
        contentLayout = findViewById(R.id.content_layout)
        submitButton = findViewById(R.id.widget_configure_submit)
        paidOptionLayout = findViewById(R.id.paid_option_layout)
        closeButton = findViewById(R.id.close_button)
        closeButton?.setOnClickListener(::onCloseClicked)
        // The view model supplies the cities flow, each city's forecast flow and the user's
        // sensitive pollens used when drawing the widget.
        viewModel = ViewModelProvider(getViewModelStoreOwner()).get(ConfigureWidgetViewModel::class.java)
        // Each list the cities flow emits goes to CitiesCollector, which starts the paid-option
        // check that the rest of the screen waits on.
        lifecycleScope.c {
            viewModel?.cities?.collect(CitiesCollector())
        }
        // The screen stays dimmed with the indicator shown until the paid-option answer or the
        // processed city list clears it.
        showLoading()
    }

    private fun onCitiesLoaded() {
        Logger.log("=====> onDataLoaded")
        // Reads the flow's current value rather than the emitted one; a null value leaves the
        // loading state shown.
        viewModel?.cities?.value?.let { cities ->
            if (cities.isEmpty()) {
                showNoCitiesFound()
            } else {
                populateCitySpinner(cities)
            }
        }
    }

    private fun showNoCitiesFound() {
        Logger.log("=====> onNoCitiesFound")
        hideLoading()
        noCitiesMessage?.visibility = View.VISIBLE
    }

    private fun showLoading() {
        loadingIndicator?.visibility = View.VISIBLE
        // Dims the content instead of hiding it, so the layout keeps its place; hideLoading
        // restores full opacity.
        contentLayout?.alpha = 0.3f
    }

    private fun hideLoading() {
        loadingIndicator?.visibility = View.GONE
        contentLayout?.alpha = 1f
    }

    private fun getLayoutResId(): Int {
        return R.layout.widget_configure
    }

    private fun canUsePaidWidgetOptionResponse(canUsePaid: String) {
        Logger.log("=====> canUsePaidWidgetResponse canUsePaidWidgetOptionResult=$canUsePaid")
        // String.toBoolean() gives true only for "true", ignoring case, so answers such as "1" or
        // "yes" count as false and show the paid option.
        canUsePaidWidgetOption = canUsePaid.toBoolean()
        if (!canUsePaidWidgetOption) {
            hideLoading()
            contentLayout?.visibility = View.GONE
            paidOptionLayout?.visibility = View.VISIBLE
            return
        }
        paidOptionLayout?.visibility = View.GONE
        contentLayout?.visibility = View.VISIBLE
        // Only a true answer goes on to load the city list, so the spinner is never filled when
        // the paid option is unavailable.
        onCitiesLoaded()
    }

    private fun populateCitySpinner(cities: List<City>) {
        Logger.log("=====> init cities.size = ${cities.size}")
        @Suppress("DEPRECATION")
        val names = cities.map { it.cityName.capitalize() }
        val builtInAdapter =
            ArrayAdapter(this, android.R.layout.simple_spinner_item, names)
        builtInAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item)
        findViewById<Spinner>(R.id.widget_cities_list)?.let { widgetCitiesList ->
            Logger.log("=====> init widgetCitiesList cities.size = ${cities.size}")
            widgetCitiesList.adapter = builtInAdapter
            widgetCitiesList.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
                override fun onItemSelected(
                    parent: AdapterView<*>,
                    view: View?,
                    position: Int,
                    id: Long
                ) {
                    selectedCity = cities[position]
                    Logger.log("=====> onItemSelected position = $position selectedCity = ${selectedCity?.cityName}")
                }

                override fun onNothingSelected(parent: AdapterView<*>?) {
                }
            }
        }

        // The submit listener is attached only once the spinner has been filled.
        submitButton?.setOnClickListener(::onSubmitClicked)
        hideLoading()
    }

    /**
     * The parameter is the clicked view and shadows the submitButton field; disabling it blocks
     * repeated submits while the forecast loads.
     */
    private fun onSubmitClicked(submitButton: View) {
        Logger.log("=====> widgetConfigureSubmit canUsePaidWidgetOption=$canUsePaidWidgetOption onClick selectedCity = ${selectedCity?.cityName}")
        // The paid flag is checked again here, and when false the content is swapped for the
        // paid-option layout.
        if (!canUsePaidWidgetOption) {
            Logger.log("=====> widgetConfigureSubmit onClick canUsePaidWidgetOption")
            contentLayout?.visibility = View.GONE
            paidOptionLayout?.visibility = View.VISIBLE
            return
        }
        if (selectedCity != null) {
            Logger.log("=====> widgetConfigureSubmit onClick selectedCity = ${selectedCity?.cityName}")
            submitButton.isEnabled = false
            showLoading()
            // Saving first means the choice stays stored even if the forecast request later fails.
            saveWidgetCity(selectedCity!!)
            updateWidget()
        } else {
            Logger.log("=====> widgetConfigureSubmit onClick selectedCity is null")
        }
    }

    private fun saveWidgetCity(city: City) {
        // Store the user's choice
        val widgetCityPref = getPreferenceKeyPrefix() + resolveAppWidgetId()
        Logger.log("=====> saveWidgetCity ${widgetCityPref} city.id=${city.cityId}")
        editPrefs {
            it.putString(widgetCityPref, city.cityId)
        }
    }

    private fun updateWidget() {
        // Trigger the widget's update
        Logger.log("=====> onConfigurationComplete")
        val appWidgetManager = AppWidgetManager.getInstance(this)
        // The themed wrapper supplies the package name for the RemoteViews and is passed to
        // WidgetHelper as the context.
        val contextThemeWrapper = ContextThemeWrapper(context, R.style.WidgetTheme)
        val views = RemoteViews(contextThemeWrapper.packageName, getRemoteLayoutId())
        // If the selection is gone, the disabled button and dimming set by onSubmitClicked are
        // undone and no forecast is requested.
        val cityId: String = selectedCity?.cityId ?: run {
            submitButton?.isEnabled = true
            hideLoading()
            return
        }
        Logger.log("=====> widget GetCityForecastInteractor cityId=$cityId")
        // Each forecast outcome emitted for the city is handled by ForecastResultHandler with the
        // same views and manager.
        lifecycleScope.c {
            viewModel?.getCityFlow(cityId)
                ?.collect(ForecastResultHandler(contextThemeWrapper, views, appWidgetManager))
        }
    }

    private fun onCloseClicked(v: View?) {
        BaseActivity.openPaidOption(this)
        // java.util.Timer runs the task on its own background thread, so finish() is called about
        // two seconds after the paid option is opened, off the main thread.
        val timer = Timer()
        timer.schedule(object : TimerTask() {
            override fun run() {
                finish()
                // The timer ends with its one task, so its thread does not stay alive.
                timer.cancel()
            }
        }, 2000)
    }

    private fun sendActivityResult() {
        Logger.log("=====> sendActivityResult")
        // Make sure we pass back the original appWidgetId
        val resultValue = Intent().apply {
            // The host reads EXTRA_APPWIDGET_ID from this result together with RESULT_OK to learn
            // which widget finished configuring.
            putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, resolveAppWidgetId())
        }
        setResult(Activity.RESULT_OK, resultValue)
        finish()
    }

    /**
     * Turns forecast outcomes into a drawn widget: a success fills and pushes the views, and a
     * failure only restores the submit button and the loading state.
     */
    private inner class ForecastResultHandler(
        private val contextThemeWrapper: ContextThemeWrapper,
        private val views: RemoteViews,
        private val appWidgetManager: AppWidgetManager
    ) : FlowCollector<Outcome<*>> {
        override suspend fun emit(result: Outcome<*>) {
            if (result.isSuccess) {
                // A success with null data changes nothing, leaving the button disabled and the
                // content dimmed.
                result.data()?.let { cityForecast ->
                    cityForecast as CityForecast
                    Logger.log("=====> onConfigurationComplete onSuccess city=" + cityForecast.cityName)
                    // countPollen is given the user's sensitive pollens from the view model, which
                    // onCreate has set.
                    val pollen = cityForecast.countPollen(viewModel!!.userSensitivePollens)
                    Logger.log("====> onConfigurationComplete pollen = $pollen")
                    @Suppress("DEPRECATION")
                    val cityPublicName = cityForecast.cityName.lowercase().capitalize()
                    val activePollens = cityForecast.getActivePollens()
                    val updatedAt = cityForecast.updated
                    WidgetHelper.setupWidget(
                        contextThemeWrapper,
                        resolveAppWidgetId(),
                        getRemoteLayoutId(),
                        views,
                        pollen,
                        cityPublicName,
                        activePollens,
                        updatedAt,
                        cityForecast.cityId
                    )
                    // The filled views reach the widget before sendActivityResult reports success
                    // and finishes the activity.
                    appWidgetManager.updateAppWidget(resolveAppWidgetId(), views)
                    sendActivityResult()
                    hideLoading()
                    submitButton?.isEnabled = true
                }
            } else if (result.isFailure) {
                // On failure the saved preference stays, and only the button and loading state are
                // restored so the user can submit again.
                Logger.log("=====> onConfigurationComplete onFailure error=${result.exception()?.message}")
                submitButton?.isEnabled = true
                hideLoading()
            }
        }
    }

    private inner class CitiesCollector : FlowCollector<List<City>?> {
        override suspend fun emit(value: List<City>?) {
            Logger.log("=====> collect cities = $value")
            // A null emission is ignored, while each non-null list, empty or not, asks again for
            // the paid-option answer through invokeMethod, whose callback receives it as a String.
            value?.let {
                invokeMethod("canUsePaidWidgetOption", null, ::canUsePaidWidgetOptionResponse)
            }
        }


    }
}
