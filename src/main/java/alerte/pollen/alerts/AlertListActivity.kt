/*
 * Shows the user's alerts in a vertical RecyclerView and reloads them from
 * AlertViewModel.findAllAlerts on every onResume, switching between loading, list, empty and error
 * views. Tapping a row opens the edit screen. A row's options button opens a popup whose items
 * activate, deactivate or delete that alert; the target alert is held in alertWithOptionMenuOpen
 * from showOptionsMenu until the popup is dismissed. BillingViewModel decides whether several
 * alerts may be kept, whether deletion is allowed, and which empty-state text and shop button
 * appear. A successful status change or deletion triggers loadAlerts again.
 */
package alerte.pollen.alerts

import alerte.pollen.R
import alerte.pollen.billing.BillingViewModel
import alerte.pollen.common.Navigator
import alerte.pollen.common.activities.ChildActivity
import alerte.pollen.domain.entities.Alert
import alerte.pollen.utils.TrackingUtil.PAGE_ALERT_LIST
import alerte.pollen.utils.TrackingUtil.trackClickNavigationToShop
import alerte.pollen.utils.nbFreeAlertWithoutPaying

import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.widget.PopupMenu
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.android.material.floatingactionbutton.FloatingActionButton

import timber.log.Timber

class AlertListActivity : ChildActivity(), AlertItemViewListener,
    PopupMenu.OnMenuItemClickListener {

    /**
     * Both view models are assigned in onCreate, and alertsAdapter in initLayout, before onResume
     * first calls loadAlerts.
     */
    lateinit var viewModel: AlertViewModel
    lateinit var billingVM: BillingViewModel
    lateinit var alertsAdapter: AlertsAdapter
    // register the alert that has its option menu open, to have its in and out options open
    // accordingly after clicking on the menu item
    var alertWithOptionMenuOpen: Alert? = null

    override fun getLayoutId(): Int = R.layout.act_alert_list

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Timber.d("====> onCreate")
        displayActionBarHomeButton()
        setTitle(R.string.title_my_alerts)
        // ViewModelProviders.of(this) scopes both view models to this activity, so they survive
        // configuration changes.
        viewModel = ViewModelProviders.of(this).get(AlertViewModel::class.java)
        billingVM = ViewModelProviders.of(this).get(BillingViewModel::class.java)
        // Must run before loadAlerts in onResume, because displayAlerts writes to alertsAdapter,
        // which initLayout creates.
        init()
    }

    override fun onResume() {
        super.onResume()
        Timber.d("====> onResume")
        // Reloading on every resume makes alerts added or edited on other screens show up on
        // return.
        loadAlerts()
    }

    /**
     * initialize layout and listeners of the activity
     */
    fun init() {
        // 1 - init layout
        initLayout()

        // 2 - init listeners
        initListeners()
    }

    /**
     * retrieve user's alerts
     */
    fun loadAlerts() {
        Timber.d("====> loadAlerts")
        // Each call observes a fresh LiveData tied to this activity's lifecycle; it may emit a
        // loading result before the final one.
        viewModel.findAllAlerts()
            .observe(this, Observer { op ->
                op?.let {
                    when (op.isLoading) {
                        true -> showLoading()
                        false -> {
                            hideLoading()
                            Timber.d("====> loadAlerts op.isSuccess=${it.isSuccess}")
                            // A successful result with null data is handled like a failure and
                            // shows the error snackbar.
                            when (it.isSuccess && it.data != null) {
                                true -> {
                                    it.data?.let { result ->
                                        // if the user cannot have multiple alerts
                                        // all alerts but the first one are deleted
                                        if (result.size > 1 && !billingVM.canUsePaidAlertOption()) {
                                            // Keeps only the first alert. With 3 alerts,
                                            // takeLast(2) deletes the second and third. These
                                            // deletions skip the paid check in deleteAlert, and
                                            // only the kept alert is shown.
                                            result.takeLast(result.size - 1)
                                                .forEach { alert ->
                                                    viewModel.deleteAlert(this, alert.id)
                                                }
                                            // Only the first alert is shown without waiting for
                                            // the deletions to finish.
                                            displayAlerts(result.take(1))
                                        } else displayAlerts(result)
                                    }
                                }
                                false -> showErrorLoadingData()
                            }
                        }
                    }
                }
            })
    }

    /**
     * init activity layout
     */
    fun initLayout() {
        // The adapter starts with no rows and is filled only through displayAlerts.
        alertsAdapter =
            AlertsAdapter(
                this,
                ArrayList()
            )
        findViewById<RecyclerView>(R.id.alertList).adapter = alertsAdapter
        // Vertical and not reversed, so the first alert of the list is at the top.
        findViewById<RecyclerView>(R.id.alertList).layoutManager = LinearLayoutManager(
            this,
            LinearLayoutManager.VERTICAL,
            false
        )
    }

    /**
     * initialize listeners of the activity
     */
    fun initListeners() {
        findViewById<FloatingActionButton>(R.id.ctaAddAlert).setOnClickListener {
            Navigator.navigateToAddAlert(this)
        }

        // This button is visible only in the empty state when nothing can be added without paying,
        // as set in showEmptyData; each click is tracked with the alert-list page tag.
        findViewById<Button>(R.id.see_shop).setOnClickListener {
            Navigator.navigateToShop(this)
            mFirebaseAnalytics.trackClickNavigationToShop(PAGE_ALERT_LIST)
        }
    }

    /**
     * display send alerts in recyclerview adapter
     *
     * @param alerts list of alerts
     */
    fun displayAlerts(alerts: List<Alert>) {
        Timber.d("=====> displayAlerts alerts = ${alerts.size}")
        // The list is never null here, so this only checks for an empty list, which shows the
        // empty-state view instead of the list.
        when(alerts.isNullOrEmpty()) {
            true -> showEmptyData()
            false -> {
                hideEmptyData()
                alertsAdapter.addAll(alerts)
            }
        }
    }

    /**
     * show page loading view
     */
    fun showLoading() {
        Timber.d("====> showLoading")
        findViewById<View>(R.id.loader).visibility = View.VISIBLE
        // The add button stays hidden while loading, and hideLoading shows it again.
        findViewById<FloatingActionButton>(R.id.ctaAddAlert).hide()
    }

    /**
     * hide page loading view
     */
    fun hideLoading() {
        Timber.d("====> hideLoading")
        findViewById<View>(R.id.loader).visibility = View.GONE
        findViewById<FloatingActionButton>(R.id.ctaAddAlert).show()
    }

    fun showErrorLoadingData() {
        val message = getString(R.string.error_loading_data)
        showSnackbar(message)
    }

    fun hideEmptyData() {
        findViewById<RecyclerView>(R.id.alertList).visibility = View.VISIBLE
        findViewById<TextView>(R.id.noAlertFound).visibility = View.GONE
    }

    fun showEmptyData() {
        Timber.d("====> showEmptyData")
        // For example, with no paid option and nbFreeAlertWithoutPaying at 0, the buy-first text
        // and the shop button are shown; if either condition holds, the how-to-add text is shown
        // and the shop button is hidden.
        when(billingVM.canUsePaidAlertOption() || nbFreeAlertWithoutPaying > 0) {
            true -> {
                findViewById<TextView>(R.id.noAlertFound).text = getString(R.string.alert_how_to_add)
                findViewById<Button>(R.id.see_shop).visibility = View.GONE
            }
            false -> {
                findViewById<TextView>(R.id.noAlertFound).text = getString(R.string.no_alert_found_buy_first)
                findViewById<Button>(R.id.see_shop).visibility = View.VISIBLE
            }
        }
        findViewById<RecyclerView>(R.id.alertList).visibility = View.GONE
        findViewById<TextView>(R.id.noAlertFound).visibility = View.VISIBLE
    }

    /**
     * Null alerts from the adapter are ignored.
     */
    override fun onClick(alert: Alert?) {
        alert?.let {
            Navigator.navigateToEditAlert(this, it)
        }
    }

    /**
     * Saves the alert for onMenuItemClick and picks the menu resource from isActive, so the popup
     * offers the status change that fits the alert's current state.
     */
    override fun showOptionsMenu(view: View, alert: Alert?) {
        alert?.let {
            alertWithOptionMenuOpen = it
            // create popup menu
            val popup = PopupMenu(this, view)

            // get the menu inflater
            val inflater = popup.menuInflater
            // inflate menu options depending on the alert active status
            if(it.isActive) {
                inflater.inflate(R.menu.alert_active_menu_options, popup.menu)
            } else {
                inflater.inflate(R.menu.alert_inactive_menu_options, popup.menu)
            }

            // display popup menu
            popup.show()
            popup.setOnMenuItemClickListener(this)
            popup.setOnDismissListener {
                // Clearing it here means a later menu click with no open popup finds no alert and
                // does nothing.
                alertWithOptionMenuOpen = null
            }
        }
    }

    /**
     * The three known items return true even when no alert is stored; any other item returns
     * false, so the click is not consumed.
     */
    override fun onMenuItemClick(item: MenuItem): Boolean {
        return when(item.itemId) {
            R.id.ctaActivate -> {
                alertWithOptionMenuOpen?.let { alert ->
                    changeAlertActiveStatus(alert, true)
                }
                return true
            }

            R.id.ctaDeactivate -> {
                alertWithOptionMenuOpen?.let { alert ->
                    changeAlertActiveStatus(alert, false)
                }
                return true
            }

            R.id.ctaDelete -> {
                alertWithOptionMenuOpen?.let { alert ->
                    deleteAlert(alert)
                }
                return true
            }

            else -> false
        }
    }

    /**
     * delete the input alert
     */
    fun deleteAlert(alert: Alert) {
        Timber.d("====> deleteAlert")
        // display error if user cannot delete alert
        if(!billingVM.canUsePaidAlertOption()) {
            showToast(getString(R.string.alert_delete_not_allowed), Toast.LENGTH_LONG)
            return
        }

        // display success message when alert deletion has succeeded
        viewModel.deleteAlert(this, alert.id)
            .observe(this, Observer { op ->
                op?.let {
                    // Loading emissions are ignored; only the final result shows a toast.
                    if (!it.isLoading) {
                        if (it.isSuccess) {
                            Toast.makeText(
                                this,
                                getString(R.string.success_alert_deleted),
                                Toast.LENGTH_SHORT
                            ).show()
                            // A reload after deleting refreshes the list and, if it is now empty,
                            // the empty-state view.
                            loadAlerts()
                        } else {
                            Toast.makeText(
                                this,
                                getString(R.string.operation_error),
                                Toast.LENGTH_SHORT
                            ).show()
                        }
                    }
                }
            })
    }

    /**
     * Update the input alert active status
     *
     * @param alert the alert whose active status must be updated.
     * @param isActive the new alert active status
     */
    fun changeAlertActiveStatus(alert: Alert, isActive: Boolean) {
        Timber.d("====> changeAlertActiveStatus isActive${isActive}")
        // apply sets isActive on the passed Alert instance itself, and that same instance is then
        // saved.
        viewModel
            .addOrUpdateAlert(this, alert.apply { this.isActive = isActive })
            .observe(this, Observer { op ->
                op?.let {
                    if(!it.isLoading) {
                        if(it.isSuccess) {
                            Toast.makeText(
                                this,
                                getString(R.string.success_alert_edited),
                                Toast.LENGTH_SHORT
                            ).show()
                            Timber.d("====> changeAlertActiveStatus database updated")
                            // A reload makes the rows show the saved status.
                            loadAlerts()
                        } else {
                            Toast.makeText(
                                this,
                                getString(R.string.operation_error),
                                Toast.LENGTH_SHORT
                            ).show()
                        }
                    }
                }
            })
    }
}
