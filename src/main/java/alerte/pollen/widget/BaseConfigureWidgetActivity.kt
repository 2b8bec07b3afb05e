package alerte.pollen.widget

import alerte.pollen.R
import alerte.pollen.UserManager
import alerte.pollen.billing.BillingViewModel
import alerte.pollen.common.BaseActivity
import alerte.pollen.custom.views.LoadingCircularProgress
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

/**
 * Shared configure screen for home-screen widgets. Subclasses supply the widget layout and the
 * preference key prefix that tells their widget kinds apart.
 */
abstract class BaseConfigureWidgetActivity : BaseActivity() {

  override fun getLayoutId() = R.layout.act_configure_widget

  val context: BaseConfigureWidgetActivity get() = this
  abstract fun getWidgetLayoutId(): Int
  abstract fun getWidgetPrefix(): String

  var appWidgetId = 0
  lateinit var billingVM: BillingViewModel

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    billingVM = ViewModelProviders.of(this).get(BillingViewModel::class.java)
    UserManager.user.subscribe(
        { user ->
          if (user.cities.isEmpty()) this.onNoCitiesFound()
          else this.init(user.cities.toList())
        },
        { it.printStackTrace() })
  }

  // Read once from the launching intent, then cached.
  fun getWidgetId(): Int {
    // Zero marks "not read yet", and it is also the default when the extra is missing. In that
    // case the intent is read again on every call.
    if (appWidgetId != 0) return appWidgetId
    appWidgetId = intent.extras?.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, 0) ?: 0
    return appWidgetId
  }

  fun onNoCitiesFound() {
    Timber.d("=====> onNoCitiesFound")
  }

  var selectedCity: City? = null
  fun init(cities: List<City>) {
    Timber.d("=====> init cities.size = ${cities.size}")
    val citiesAdapter = ArrayAdapter(context, android.R.layout.simple_spinner_item,
        cities.map { it.name.capitalize() })
    citiesAdapter.setDropDownViewResource(R.layout.dropdown_item)
    findViewById<Spinner>(R.id.widgetCitiesList).adapter = citiesAdapter
    findViewById<Spinner>(R.id.widgetCitiesList).onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
      override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, l: Long) {
        // Positions line up with cities because the adapter was built from the same list in the
        // same order.
        selectedCity = cities[position]
        Timber.d("=====> onItemSelected position = $position selectedCity = ${selectedCity?.name}")
      }
      override fun onNothingSelected(parent: AdapterView<*>?) {}
    }
    findViewById<Button>(R.id.widgetConfigureSubmit).setOnClickListener {
      if(!billingVM.canUsePaidWidgetOption()) {
        showToast("Pour ajouter des widgets, veuillez d'abord activer cette option dans la boutique")
        return@setOnClickListener
      }
      if (selectedCity == null) return@setOnClickListener
      // Disabled to block double submits while the fetch runs. The error paths turn it back on; on
      // success the activity finishes.
      it.isEnabled = false
      showProgress()
      // The city is saved before the forecast is fetched, so the choice stays stored even if the
      // fetch fails.
      this.saveWidgetCity(selectedCity!!)
      this.onConfigurationComplete()
      // Any prefix containing "LARGE" is tracked as "large"; every other prefix counts as "small".
      trackWidgetAdded(mFirebaseAnalytics, if (getWidgetPrefix().contains("LARGE")) "large" else "small")
    }
  }

  fun onConfigurationComplete() {
    Timber.d("=====> onConfigurationComplete")
    val appWidgetManager = AppWidgetManager.getInstance(context)
    val views = RemoteViews(packageName, getWidgetLayoutId())
    // Read once, before the async fetch, and used inside the callback.
    val filterMySensitivePollens = getUserSensitivesPollen()
    selectedCity?.id?.let {
      Timber.d("=====> widget GetCityForecastInteractor cityId=$it")
      GetCityForecastInteractor(context, CityRepository).setCityId(it)
          .execute(object : SingleObserver<CityForecast> {
            override fun onSubscribe(d: Disposable) {}
            override fun onSuccess(city: CityForecast) {
              Timber.d("=====> onConfigurationComplete onSuccess city=${city.cityName}")

              Timber.d("====> onConfigurationComplete filterMySensitivePollens.size = ${filterMySensitivePollens.size}")
              val activePollen = city.countPollen(filterMySensitivePollens)
              Timber.d("====> onConfigurationComplete pollen = $activePollen")
              setupWidget(context, getWidgetId(), getWidgetLayoutId(), views, activePollen, city.cityName.toLowerCase().capitalize(), city.getActivePollens(), city.updated, city.cityId)
              appWidgetManager.updateAppWidget(getWidgetId(), views)
              // The RemoteViews are applied before RESULT_OK is returned with the widget id. The
              // widget host needs that result, or it drops the new widget.
              sendActivityResult()
              hideProgress()
              findViewById<Button>(R.id.widgetConfigureSubmit).isEnabled = true

            }
            override fun onError(e: Throwable) {
              e.printStackTrace()
              showToast(getString(R.string.error_internet))
              findViewById<Button>(R.id.widgetConfigureSubmit).isEnabled = true
              hideProgress()
            }
          })
    } ?: run {
      showToast(getString(R.string.operation_error))
      findViewById<Button>(R.id.widgetConfigureSubmit).isEnabled = true
      hideProgress()
    }
  }

  fun saveWidgetCity(city: City) {
    // Each widget instance gets its own key: prefix followed by the id, so prefix "P" and id 42
    // give "P42".
    val widgetPref = "${getWidgetPrefix()}${getWidgetId()}"
    Timber.d("=====> saveWidgetCity $widgetPref city.id=${city.id}")
    setPref { it.putString(widgetPref, city.id) }
  }

  fun sendActivityResult() {
    Timber.d("=====> sendActivityResult")
    val resultValue = Intent()
    resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, getWidgetId())
    setResult(Activity.RESULT_OK, resultValue)
    finish()
  }

  fun showProgress() {
    findViewById<LoadingCircularProgress>(R.id.widgetLoadingProgress).visibility = View.VISIBLE
    findViewById<LinearLayout>(R.id.widgetConfigurationForm).alpha = .3f
  }

  fun hideProgress() {
    findViewById<LoadingCircularProgress>(R.id.widgetLoadingProgress).visibility = View.GONE
    findViewById<LinearLayout>(R.id.widgetConfigurationForm).alpha = 1f
  }

}
