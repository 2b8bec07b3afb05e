/*
 * Configures and refreshes the pollen home-screen widgets. The abstract activity loads the user's
 * cities into a spinner. On submit it checks the paid widget option, stores the chosen city id
 * under a per-widget preference key, fetches that city's forecast, renders it into RemoteViews and
 * returns RESULT_OK to the widget host. The top-level functions serve both that activity and later
 * refreshes: triggerWidgetUpdate fetches a forecast by city id, setupWidget fills the large or
 * small layout and wires its tap to CityForecastActivity, and applyWidgetStyle then overlays the
 * per-widget style saved in preferences. Subclasses pick the layout and the preference prefix.
 */
package alerte.pollen.widget

import alerte.pollen.R
import alerte.pollen.UserManager
import alerte.pollen.billing.BillingViewModel
import alerte.pollen.common.BaseActivity
import alerte.pollen.common.showDialogGoToShop
import alerte.pollen.ui.views.LoadingCircularProgress
import alerte.pollen.data.repository.CityRepository
import alerte.pollen.domain.entities.City
import alerte.pollen.domain.entities.CityForecast
import alerte.pollen.domain.interactor.GetCityForecastInteractor
import alerte.pollen.utils.PollenUtil.countPollen
import alerte.pollen.utils.PollenUtil.getActivePollens
import alerte.pollen.utils.PollenUtil.getUserSensitivesPollen
import alerte.pollen.utils.setPref
import alerte.pollen.utils.TrackingUtil.trackWidgetAdded
import android.app.Activity
import android.appwidget.AppWidgetManager
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.LinearLayout
import android.widget.RemoteViews
import android.widget.Spinner
import androidx.lifecycle.ViewModelProviders
import io.reactivex.SingleObserver
import io.reactivex.disposables.Disposable
import timber.log.Timber
import alerte.pollen.cityForecast.CityForecastActivity
import alerte.pollen.cityForecast.INTENT_KEY_FORECAST_CITY_ID
import alerte.pollen.domain.enums.Pollen
import alerte.pollen.utils.DateUtil.formatDatetimeHuman
import alerte.pollen.utils.PollenUtil.getRisk
import alerte.pollen.utils.PollenUtil.localizedName
import alerte.pollen.utils.getPref
import android.app.PendingIntent
import android.content.Context
import android.util.TypedValue
import java.util.Date

/**
 * Subclasses supply the widget layout and the preference prefix. The prefix also picks the
 * tracking label: any prefix containing "LARGE" is tracked as "large".
 */
abstract class BaseConfigureWidgetActivity : BaseActivity() {

  override fun getLayoutId() = R.layout.act_configure_widget

  /**
   * Lets the anonymous listeners and observers below refer to the activity without a qualified
   * this.
   */
  val context: BaseConfigureWidgetActivity get() = this
  abstract fun getWidgetLayoutId(): Int
  abstract fun getWidgetPrefix(): String

  /**
   * Zero means not yet read. getWidgetId fills it lazily, so an intent without the extra leaves it
   * at zero and the extra is looked up again on every call.
   */
  var appWidgetId = 0
  /**
   * Assigned in onCreate before any click listener exists, so the submit handler can read it.
   */
  lateinit var billingVM: BillingViewModel

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    billingVM = ViewModelProviders.of(this).get(BillingViewModel::class.java)
    // The spinner is only filled once the user arrives. With no cities the form stays empty and
    // only a toast is shown.
    UserManager.getUser().subscribe(
        { user ->
          if (user.cities.isEmpty()) this.onNoCitiesFound()
          else this.init(user.cities.toList())
        },
        { it.printStackTrace() })
  }

  // Read once from the launching intent, then cached.
  fun getWidgetId(): Int {
    if (appWidgetId != 0) return appWidgetId
    appWidgetId = intent.extras?.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, 0) ?: 0
    return appWidgetId
  }

  fun onNoCitiesFound() {
    Timber.d("=====> onNoCitiesFound")
    showToast(getString(R.string.no_city_found))
  }

  /**
   * Set by the spinner listener and read on submit and in onConfigurationComplete; it stays null
   * until the spinner reports a selection.
   */
  var selectedCity: City? = null
  fun init(cities: List<City>) {
    Timber.d("=====> init cities.size = ${cities.size}")
    // Spinner rows are built from cities in the same order, so a selected position indexes
    // straight back into cities.
    val citiesAdapter = ArrayAdapter(context, android.R.layout.simple_spinner_item,
        cities.map { it.name.capitalize() })
    citiesAdapter.setDropDownViewResource(R.layout.dropdown_item)
    findViewById<Spinner>(R.id.widgetCitiesList).adapter = citiesAdapter
    findViewById<Spinner>(R.id.widgetCitiesList).onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
      override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
        selectedCity = cities[position]
        Timber.d("=====> onItemSelected position = $position selectedCity = ${selectedCity?.name}")
      }
      override fun onNothingSelected(parent: AdapterView<*>?) {}
    }
    findViewById<Button>(R.id.widgetConfigureSubmit).setOnClickListener {
      // The paid-option check comes first, so without that option nothing is saved or fetched and
      // the shop dialog is shown instead.
      if(!billingVM.canUsePaidWidgetOption()) {
        showDialogGoToShop(this, "Pour ajouter des widgets, veuillez d'abord activer cette option dans la boutique")
        return@setOnClickListener
      }
      if (selectedCity == null) return@setOnClickListener
      // Disabled to block double submits while the fetch runs, and turned back on once it ends.
      it.isEnabled = false
      showProgress()
      // The city id is stored before the forecast is fetched, so it stays saved under this
      // widget's key even if the fetch then fails.
      this.saveWidgetCity(selectedCity!!)
      this.onConfigurationComplete()
      // Tracking runs as soon as the fetch has started, not when it succeeds. A prefix containing
      // "LARGE" is reported as large, any other as small.
      trackWidgetAdded(mFirebaseAnalytics, if (getWidgetPrefix().contains("LARGE")) "large" else "small")
    }
  }

  /**
   * Fetches the forecast of selectedCity asynchronously. On success it renders the forecast into a
   * fresh RemoteViews, pushes it to the widget and closes the activity with RESULT_OK. Every exit
   * path hides the progress and re-enables the submit button.
   */
  fun onConfigurationComplete() {
    Timber.d("=====> onConfigurationComplete")
    val appWidgetManager = AppWidgetManager.getInstance(context)
    val views = RemoteViews(packageName, getWidgetLayoutId())
    // The sensitive-pollen filter is read once here, before the fetch, and the success callback
    // uses that captured list.
    val filterMySensitivePollens = getUserSensitivesPollen()
    selectedCity?.id?.let {
      Timber.d("=====> widget GetCityForecastInteractor cityId=$it")
      GetCityForecastInteractor(context, CityRepository).setCityId(it)
          .execute(object : SingleObserver<CityForecast> {
            override fun onSubscribe(d: Disposable) {}
            override fun onSuccess(cityForecast: CityForecast) {
              Timber.d("=====> onConfigurationComplete onSuccess city=${cityForecast.cityName}")

              Timber.d("====> onConfigurationComplete filterMySensitivePollens.size = ${filterMySensitivePollens.size}")
              val pollen = countPollen(cityForecast, filterMySensitivePollens)
              Timber.d("====> onConfigurationComplete pollen = $pollen")
              setupWidget(context, getWidgetId(), getWidgetLayoutId(), views, pollen, cityForecast.cityName.toLowerCase().capitalize(), getActivePollens(cityForecast), cityForecast.updated, cityForecast.cityId)
              appWidgetManager.updateAppWidget(getWidgetId(), views)
              sendActivityResult()
              hideProgress()
              findViewById<Button>(R.id.widgetConfigureSubmit).isEnabled = true

            }
            // On failure the widget is not updated and no result is set, so the activity stays
            // open for another try.
            override fun onError(e: Throwable) {
              e.printStackTrace()
              showToast(getString(R.string.error_internet))
              findViewById<Button>(R.id.widgetConfigureSubmit).isEnabled = true
              hideProgress()
            }
          })
    } ?: run {
      // Reached when no city is selected or the selected city has no id; nothing is fetched.
      showToast(getString(R.string.operation_error))
      findViewById<Button>(R.id.widgetConfigureSubmit).isEnabled = true
      hideProgress()
    }
  }

  fun saveWidgetCity(city: City) {
    // The key is the prefix followed by the widget id, so each placed widget keeps its own city.
    // For example, prefix P and widget 42 give P42.
    val widgetPref = "${getWidgetPrefix()}${getWidgetId()}"
    Timber.d("=====> saveWidgetCity $widgetPref city.id=${city.id}")
    setPref { it.putString(widgetPref, city.id) }
  }

  /**
   * Under the App Widget configuration contract, the host keeps the new widget only when the
   * activity ends with RESULT_OK and the widget id in the result intent.
   */
  fun sendActivityResult() {
    Timber.d("=====> sendActivityResult")
    val resultValue = Intent()
    resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, getWidgetId())
    setResult(Activity.RESULT_OK, resultValue)
    finish()
  }

  fun showProgress() {
    findViewById<LoadingCircularProgress>(R.id.widgetLoadingProgress).visibility = View.VISIBLE
    // Dims the form to 30 percent opacity while the progress shows; hideProgress restores it to
    // full opacity.
    findViewById<LinearLayout>(R.id.widgetConfigurationForm).alpha = .3f
  }

  fun hideProgress() {
    findViewById<LoadingCircularProgress>(R.id.widgetLoadingProgress).visibility = View.GONE
    findViewById<LinearLayout>(R.id.widgetConfigurationForm).alpha = 1f
  }

}

/**
 * Refreshes one existing widget outside the configure activity, and any size other than SMALL uses
 * the large layout. Failures are only printed, so the widget keeps its previous content.
 */
fun triggerWidgetUpdate(context: Context, cityId: String, widgetId: Int, widgetSize: WidgetSize) {
    Timber.d("====> triggerWidgetUpdate cityId=$cityId widgetId=$widgetId widgetSize=$widgetSize")
    val appWidgetManager = AppWidgetManager.getInstance(context)
    val widgetLayoutId = if (widgetSize == WidgetSize.SMALL) {
        R.layout.widget_small
    } else {
        R.layout.widget_large
    }
    // A new RemoteViews is built on each refresh, so anything that setupWidget and
    // applyWidgetStyle do not set comes from the layout's defaults.
    val views =
        RemoteViews(context.packageName, widgetLayoutId)

    GetCityForecastInteractor(context, CityRepository).setCityId(cityId)
        .execute(object : SingleObserver<CityForecast> {
            override fun onSuccess(cityForecast: CityForecast) {
                Timber.d("=====> onSuccess")
                // The level is the highest among the pollens in userSensitivesPollen, not among
                // every pollen in the forecast.
                val pollen = countPollen(cityForecast, getUserSensitivesPollen())
                val cityName =
                    cityForecast.cityName.toLowerCase().capitalize()
                val cityId = cityForecast.cityId
                setupWidget(
                    context,
                    widgetId,
                    widgetLayoutId,
                    views,
                    pollen,
                    cityName,
                    getActivePollens(cityForecast),
                    cityForecast.updated,
                    cityId,
                )
                appWidgetManager.updateAppWidget(widgetId, views)
            }

            override fun onError(e: Throwable) {
                e.printStackTrace();
            }

            override fun onSubscribe(d: Disposable) {
            }
        })
}


/**
 * Fills the layout with the forecast and makes the whole widget open CityForecastActivity for
 * cityId. It applies the saved style last so its colors and sizes override the layout's defaults.
 * Only widget_large gets the full set of fields; any other layout id takes the small branch.
 */
fun setupWidget(
    context: Context,
    widgetId: Int,
    widgetLayoutId: Int,
    views: RemoteViews,
    pollen: Int,
    cityName: String,
    activePollens: Map<Pollen, Int>,
    forecastUpdated: Date?,
    cityId: String
) {
    Timber.d("=====> setupWidget pollen $pollen cityName $cityName cityId $cityId activePollens=$activePollens")
    val intent = Intent(context, CityForecastActivity::class.java)
    intent.putExtra(INTENT_KEY_FORECAST_CITY_ID, cityId)
    // The widget id is used as the request code because PendingIntent matching ignores extras.
    // With a shared code, widgets for different cities would share one intent and
    // FLAG_UPDATE_CURRENT would overwrite the city id.
    val pendingIntent: PendingIntent = PendingIntent.getActivity(
        context, widgetId, intent,
        PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
    )
    if (widgetLayoutId == R.layout.widget_large) {
        views.setOnClickPendingIntent(R.id.widgetLargeRootView, pendingIntent);
        views.setTextViewText(R.id.widgetLargeCityName, cityName)
        // getRisk receives the level scaled by ten, for example 3 becomes 30.
        views.setTextViewText(R.id.widgetLargePollenRisk, getRisk(context, pollen * 10))
        views.setTextViewText(
            R.id.widgetLargePollenLevel,
            String.format(context.getString(R.string.pollen_level, pollen))
        )
        views.displayPollensInfo(activePollens)
        // Without an update date the label is hidden instead of being filled.
        if (forecastUpdated != null) {
            views.setViewVisibility(R.id.widgetLargeUpdateTime, View.VISIBLE)
            views.setTextViewText(
                R.id.widgetLargeUpdateTime,
                String.format(
                    context.getString(
                        R.string.updated_at,
                        formatDatetimeHuman(forecastUpdated)
                    )
                )
            )
        } else {
            views.setViewVisibility(R.id.widgetLargeUpdateTime, View.GONE)
        }
    } else {
        // The small layout gets only the tap target, the city, the risk and the level; it has no
        // pollen list and no update time.
        views.setOnClickPendingIntent(R.id.widgetSmallRootView, pendingIntent);
        views.setTextViewText(R.id.widgetSmallCityName, cityName)
        views.setTextViewText(R.id.widgetSmallPollenRisk, getRisk(context, pollen * 10))
        views.setTextViewText(
            R.id.widgetSmallPollenLevel,
            String.format(context.getString(R.string.pollen_level, pollen))
        )
    }
    applyWidgetStyle(context, widgetId, widgetLayoutId, views)
}

/**
 * Reads the style JSON saved under WIDGET_FORECAST_STYLE_PREFIX plus the widget id. When it is
 * absent or blank nothing is changed and the layout keeps its own look.
 */
fun applyWidgetStyle(
    context: Context,
    widgetId: Int,
    widgetLayoutId: Int,
    views: RemoteViews
) {
    val json = context.getPref().getString("$WIDGET_FORECAST_STYLE_PREFIX$widgetId", "")
    if (json != null && json.isNotBlank()) {
        val widgetStyle = WidgetStyle.fromJson(json)
        Timber.d("=====> applyWidgetStyle widgetId=$widgetId widgetStyle=$widgetStyle")
        // The logo toggle applies to both layouts, ahead of the layout check.
        views.setViewVisibility(R.id.logo, if (widgetStyle.isLogoVisible) View.VISIBLE else View.GONE)
        // Each TextSize maps to an sp size, applied below with COMPLEX_UNIT_SP. For example, LARGE
        // gives 20sp and SMALL gives 14sp.
        val textSize = when (widgetStyle.textSize) {
            TextSize.SMALL -> {
                14f
            }
            TextSize.NORMAL -> {
                16f
            }
            TextSize.LARGE -> {
                20f
            }
            TextSize.LARGER -> {
                22f
            }
        }
        if (widgetLayoutId == R.layout.widget_large) {
            views.setViewVisibility(
                R.id.widgetLargeCityName,
                if (widgetStyle.isCityNameVisible) View.VISIBLE else View.GONE
            )
            // textColor is passed to getColor, so it holds a color resource id rather than a color
            // value. The same color goes to every text view of the large layout, including the
            // five pollen name slots and the no-pollen message.
            views.setTextColor(R.id.widgetLargeCityName, context.resources.getColor(widgetStyle.textColor))
            views.setTextColor(R.id.widgetLargePollenLevel, context.resources.getColor(widgetStyle.textColor))
            views.setTextColor(R.id.widgetLargePollenRisk, context.resources.getColor(widgetStyle.textColor))
            views.setTextColor(R.id.firstPollenName, context.resources.getColor(widgetStyle.textColor))
            views.setTextColor(R.id.secondPollenName, context.resources.getColor(widgetStyle.textColor))
            views.setTextColor(R.id.thirdPollenName, context.resources.getColor(widgetStyle.textColor))
            views.setTextColor(R.id.fourthPollenName, context.resources.getColor(widgetStyle.textColor))
            views.setTextColor(R.id.fifthPollenName, context.resources.getColor(widgetStyle.textColor))
            views.setTextColor(R.id.widgetLargeNoPollenFoundMessage, context.resources.getColor(widgetStyle.textColor))
            views.setTextColor(R.id.widgetLargeUpdateTime, context.resources.getColor(widgetStyle.textColor))
            views.setTextViewTextSize(R.id.widgetLargeCityName, TypedValue.COMPLEX_UNIT_SP, textSize)
            views.setTextViewTextSize(R.id.widgetLargePollenLevel, TypedValue.COMPLEX_UNIT_SP, textSize)
            views.setTextViewTextSize(R.id.widgetLargePollenRisk, TypedValue.COMPLEX_UNIT_SP, textSize)
            views.setTextViewTextSize(R.id.firstPollenName, TypedValue.COMPLEX_UNIT_SP, textSize)
            views.setTextViewTextSize(R.id.secondPollenName, TypedValue.COMPLEX_UNIT_SP, textSize)
            views.setTextViewTextSize(R.id.thirdPollenName, TypedValue.COMPLEX_UNIT_SP, textSize)
            views.setTextViewTextSize(R.id.fourthPollenName, TypedValue.COMPLEX_UNIT_SP, textSize)
            views.setTextViewTextSize(R.id.fifthPollenName, TypedValue.COMPLEX_UNIT_SP, textSize)
            views.setTextViewTextSize(R.id.widgetLargeNoPollenFoundMessage, TypedValue.COMPLEX_UNIT_SP, textSize)
            views.setTextViewTextSize(R.id.widgetLargeUpdateTime, TypedValue.COMPLEX_UNIT_SP, textSize)
        } else {
            views.setViewVisibility(
                R.id.widgetSmallCityName,
                if (widgetStyle.isCityNameVisible) View.VISIBLE else View.GONE
            )
            // The small layout restyles only its city name, risk and level views.
            views.setTextColor(R.id.widgetSmallCityName, context.resources.getColor(widgetStyle.textColor))
            views.setTextColor(R.id.widgetSmallPollenRisk, context.resources.getColor(widgetStyle.textColor))
            views.setTextColor(R.id.widgetSmallPollenLevel, context.resources.getColor(widgetStyle.textColor))
            views.setTextViewTextSize(R.id.widgetSmallCityName, TypedValue.COMPLEX_UNIT_SP, textSize)
            views.setTextViewTextSize(R.id.widgetSmallPollenRisk, TypedValue.COMPLEX_UNIT_SP, textSize)
            views.setTextViewTextSize(R.id.widgetSmallPollenLevel, TypedValue.COMPLEX_UNIT_SP, textSize)
        }
    }

}


/**
 * Fills up to five pollen slots in the map's iteration order: the first entry goes to the first
 * container, the second to the second, and so on. Entries after the fifth still advance index but
 * match no branch, so they are not shown. Slots are only made visible here, never hidden. These
 * view ids belong to the large layout, which is the only one setupWidget calls this for.
 */
fun RemoteViews.displayPollensInfo(activePollens: Map<Pollen, Int>) {
    var index = 1
    activePollens.forEach { (pollen, pollenLevel) ->
        when (index) {
            1 -> {
                this.setViewVisibility(R.id.firstPollenContainer, View.VISIBLE)
                this.setTextViewText(R.id.firstPollenName, pollen.localizedName())
                this.setImageViewResource(R.id.firstPollenLevel, getPollenLevelDrawable(pollenLevel))
            }
            2 -> {
                this.setViewVisibility(R.id.secondPollenContainer, View.VISIBLE)
                this.setTextViewText(R.id.secondPollenName, pollen.localizedName())
                this.setImageViewResource(R.id.secondPollenLevel, getPollenLevelDrawable(pollenLevel))
            }
            3 -> {
                this.setViewVisibility(R.id.thirdPollenContainer, View.VISIBLE)
                this.setTextViewText(R.id.thirdPollenName, pollen.localizedName())
                this.setImageViewResource(R.id.thirdPollenLevel, getPollenLevelDrawable(pollenLevel))
            }
            4 -> {
                this.setViewVisibility(R.id.fourthPollenContainer, View.VISIBLE)
                this.setTextViewText(R.id.fourthPollenName, pollen.localizedName())
                this.setImageViewResource(R.id.fourthPollenLevel, getPollenLevelDrawable(pollenLevel))
            }
            5 -> {
                this.setViewVisibility(R.id.fifthPollenContainer, View.VISIBLE)
                this.setTextViewText(R.id.fifthPollenName, pollen.localizedName())
                this.setImageViewResource(R.id.fifthPollenLevel, getPollenLevelDrawable(pollenLevel))
            }
        }
        index++
    }
    // The no-pollen message shows only for an empty map. For example, three entries fill three
    // slots and hide the message.
    this.setViewVisibility(R.id.widgetLargeNoPollenFoundMessage,
        if (activePollens.isEmpty()) View.VISIBLE else View.GONE)
}

/**
 * Maps a level to one of five drawables in bands of two: below 2 gives level 1, 2 to 3 gives level
 * 2, 4 to 5 gives level 3, 6 to 7 gives level 4, and 8 to 10 gives level 5. For example, 7 fails
 * the first three tests and returns pollen_level_4. Negative levels also give level 1, and
 * anything above 10 falls to else, which returns level 1.
 */
fun getPollenLevelDrawable(pollenLevel: Int): Int {
    return when {
        pollenLevel < 2 -> {
            R.drawable.pollen_level_1
        }
        pollenLevel < 4 -> {
            R.drawable.pollen_level_2

        }
        pollenLevel < 6 -> {
            R.drawable.pollen_level_3
        }
        pollenLevel < 8 -> {
            R.drawable.pollen_level_4

        }
        pollenLevel <= 10 -> {
            R.drawable.pollen_level_5
        }
        else -> {
            R.drawable.pollen_level_1

        }
    }
}
