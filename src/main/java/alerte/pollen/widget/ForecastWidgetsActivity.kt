/*
 * Lists the forecast widgets the app has placed on the home screen, each matched to one of the
 * user's saved cities, and opens a style dialog when a row is tapped. onCreate wires the list
 * adapter and the shop button. onResume rebuilds the list from AppWidgetManager and a user
 * subscription held in compositeDisposable, and onPause clears that subscription. Row taps come
 * back through onClickForecastWidget, which puts DialogWidgetStyleFragment into the dialogContent
 * container, and closeDialog removes it by the same tag. When no widget matches a city,
 * showEmptyData picks its message by whether the paid widget option can be used.
 */
package alerte.pollen.widget

import alerte.pollen.R
import alerte.pollen.UserManager
import alerte.pollen.billing.BillingViewModel
import alerte.pollen.common.Navigator
import alerte.pollen.common.activities.ChildActivity
import alerte.pollen.utils.TrackingUtil.PAGE_WIDGET_LIST
import alerte.pollen.utils.getAppWidgets
import alerte.pollen.utils.getPref
import alerte.pollen.utils.TrackingUtil.trackClickNavigationToShop

import android.appwidget.AppWidgetManager
import android.os.Bundle
import android.view.View

import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.LinearLayoutManager

import io.reactivex.disposables.CompositeDisposable

import kotlinx.android.synthetic.main.act_forecast_widgets.*

import timber.log.Timber

class ForecastWidgetsActivity : ChildActivity(), ForecastWidgetItemListener {

    lateinit var appWidgetManager: AppWidgetManager
    lateinit var adapter: ForecastWidgetsAdapter
    lateinit var billingVM : BillingViewModel
    /**
     * Holds the single user subscription made by reloadWidgetList; it is cleared before each new
     * subscription and in onPause, so at most one stays live.
     */
    val compositeDisposable = CompositeDisposable()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Scoped to this activity through ViewModelProviders.of(this); showEmptyData reads it to
        // choose between the how-to message and the shop link.
        billingVM = ViewModelProviders.of(this)[BillingViewModel::class.java]

        displayActionBarHomeButton()
        setTitle(R.string.title_my_widgets)

        appWidgetManager = AppWidgetManager.getInstance(this)

        // Starts empty; reloadWidgetList fills it through displayWidgets, and this activity
        // receives the row clicks as the ForecastWidgetItemListener.
        adapter = ForecastWidgetsAdapter(this, mutableListOf())
        widgetList.adapter = adapter
        widgetList.layoutManager = LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false)

        see_shop.setOnClickListener {
            Navigator.navigateToShop(this@ForecastWidgetsActivity)
            // Logs the shop navigation with PAGE_WIDGET_LIST as the page it came from.
            mFirebaseAnalytics.trackClickNavigationToShop(PAGE_WIDGET_LIST)
        }
    }

    override fun onResume() {
        super.onResume()
        // Reloading on every resume means widgets added or removed on the home screen while away
        // show up on return.
        reloadWidgetList()
    }

    override fun onPause() {
        super.onPause()
        // Stops the user subscription so displayWidgets is not called while paused; onResume
        // subscribes again.
        compositeDisposable.clear()
    }

    override fun getLayoutId(): Int {
        return R.layout.act_forecast_widgets
    }

    override fun onClickForecastWidget(widget: ForecastWidget) {
        Timber.d("=====> onClickForecastWidget widget = $widget")
        // The container is made visible before the fragment goes in; closeDialog hides it again.
        dialogContent.visibility = View.VISIBLE
        val transaction = supportFragmentManager.beginTransaction()
        val dialog = DialogWidgetStyleFragment()
        val args = Bundle()
        // The dialog receives the widget id, the city id and the size as its enum name, for
        // example "BIG", under the EXTRA_ keys.
        args.putInt(EXTRA_WIDGET_ID, widget.widgetId)
        args.putString(EXTRA_WIDGET_CITY_ID, widget.city.id)
        args.putString(EXTRA_WIDGET_SIZE, widget.size.toString())
        dialog.arguments = args
        // replace rather than add, so a second tap swaps in a fresh dialog; the tag is the one
        // closeDialog looks up.
        transaction.replace(R.id.dialogContent, dialog, "dialog_widget_style")
            .commit()
    }

    fun closeDialog() {
        // If no fragment carries the tag nothing is removed, but the container is still hidden
        // below.
        supportFragmentManager.findFragmentByTag("dialog_widget_style")
            ?.let {
                supportFragmentManager.beginTransaction()
                    .remove(it)
                    .commit()
            }
        dialogContent.visibility = View.GONE
    }

    fun reloadWidgetList() {
        Timber.d("=====> reloadWidgetList packageName=$packageName")
        // Each pair holds a widget id first and its WidgetSize second.
        val widgets = getAppWidgets(appWidgetManager, packageName)
        Timber.d("=====> widget size = ${widgets.size}")
        // With no widgets placed, no subscription is made and the empty state shows at once.
        if (widgets.isNotEmpty()) {
            // Clearing first drops the subscription from any earlier call, so repeated reloads
            // never stack listeners.
            compositeDisposable.clear()
            compositeDisposable.add(
                UserManager.getUser().subscribe { user ->
                    Timber.d("=====> user.cities.size=${user.cities.size}")
                    // Match each widget with the city id saved in the preferences for its size
                    val result = widgets
                        .map { pair ->
                            val cityId = when (pair.second) {
                                // The key is the size prefix followed by the widget id, so widget
                                // 12 of size BIG reads the large prefix plus "12"; a missing key
                                // yields the default.
                                WidgetSize.BIG ->
                                    getPref().getString(
                                        "$WIDGET_FORECAST_PREFIX_LARGE${pair.first}",
                                        ""
                                    )
                                WidgetSize.SMALL ->
                                    getPref().getString(
                                        "$WIDGET_FORECAST_PREFIX_SMALL${pair.first}",
                                        ""
                                    )
                            }
                            Timber.d("=====> widgetId=${pair.first}, cityId=$cityId")
                            // find returns the first city whose id equals the saved id, or null
                            // when none does.
                            val city = user.cities.find {
                                Timber.d("=====> it.id = ${it.id}")
                                return@find it.id == cityId
                            }
                            // A widget whose saved city is not among the user's cities maps to
                            // null and is dropped by filterNotNull, so it gets no row.
                            city?.let {
                                return@map ForecastWidget(pair.first, it, pair.second)
                            }
                        }
                        .filterNotNull()
                        .toMutableList()
                    // If every widget was dropped, displayWidgets falls back to the empty state.
                    displayWidgets(result)
                }
            )
        }
        else {
            showEmptyData()
        }
    }

    /**
     * addAll replaces the adapter contents instead of appending, so reloading on each resume never
     * duplicates rows.
     */
    fun displayWidgets(widgets: MutableList<ForecastWidget>) {
        Timber.d("=====> displayWidgets widgets size = ${widgets.size}")
        if (widgets.isEmpty())
            showEmptyData()
        else {
            hideEmptyData()
            adapter.addAll(widgets)
        }
    }

    fun showErrorLoadingData() {
        showSnackbar(getString(R.string.error_loading_data))
    }

    fun hideEmptyData() {
        Timber.d("=====> hideEmptyData")
        widgetList.visibility = View.VISIBLE
        noWidgetFound.visibility = View.GONE
        // The shop link is hidden whenever the list is shown.
        see_shop.visibility = View.GONE
    }

    fun showEmptyData() {
        Timber.d("=====> showEmptyData")
        // When the paid widget option can be used, the text explains how to add a widget and the
        // shop link stays hidden; otherwise it asks to buy first and shows the link.
        if (billingVM.canUsePaidWidgetOption()) {
            noWidgetFound.text = getString(R.string.widget_how_to_add)
            see_shop.visibility = View.GONE
        }
        else {
            noWidgetFound.text = getString(R.string.no_widget_found_buy_first)
            see_shop.visibility = View.VISIBLE
        }

        widgetList.visibility = View.GONE
        noWidgetFound.visibility = View.VISIBLE
    }
}
