/*
 * On each resume, this screen checks the maintenance and update flags, runs migrations, and then
 * decides where the user goes. A user who already has cities gets the next alert scheduled and is
 * sent to the city forecast. Otherwise location and city search are set up so a first city can be
 * added. A city can arrive from the autocomplete observer, from a confirmed GPS address (its
 * postal code is pushed into the autocomplete search), or from the search screen's result. All
 * three routes end in onCityFound, which saves the city and schedules the first alert before
 * navigating.
 */
package alerte.pollen.locateMyCity

import alerte.pollen.App
import alerte.pollen.InAppMessageManager
import alerte.pollen.MigrationListener
import alerte.pollen.Migrations
import alerte.pollen.MyAlarmManager
import alerte.pollen.PREF_IS_SQLITE_MIGRATION_NEEDED
import alerte.pollen.R
import alerte.pollen.UserManager
import alerte.pollen.common.BaseActivity
import alerte.pollen.common.Navigator
import alerte.pollen.common.confirmDialog
import alerte.pollen.common.inviteToUpdateApp
import alerte.pollen.common.openSettingsForApp
import alerte.pollen.common.requestToUpdateApp
import alerte.pollen.common.showDialogAppUnderMaintenance
import alerte.pollen.common.showInfoDialog
import alerte.pollen.data.repository.AlertRepository
import alerte.pollen.data.sqlite.RealmToSQLiteMigrationHelper
import alerte.pollen.domain.entities.City
import alerte.pollen.domain.entities.User
import alerte.pollen.domain.interactor.alerts.ScheduleNextAlertInteractor
import alerte.pollen.locationService.LocationListener
import alerte.pollen.locationService.PERMISSIONS_REQUEST_CODE
import alerte.pollen.searchCity.AutocompleteListener
import alerte.pollen.searchCity.SEARCH_CITY_EXTRA
import alerte.pollen.utils.TrackingUtil.trackFirstCityAdded
import alerte.pollen.utils.getActiveCountries
import alerte.pollen.utils.getPref
import alerte.pollen.utils.isForceUpdateNeeded
import alerte.pollen.utils.isSoftUpdateNeeded
import alerte.pollen.utils.isUnderMaintenance
import alerte.pollen.utils.removePref
import alerte.pollen.utils.setPref

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.location.Address
import android.os.Bundle
import android.view.View

import androidx.lifecycle.Observer

import com.google.firebase.crashlytics.FirebaseCrashlytics

import io.reactivex.Single
import io.reactivex.SingleObserver
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

import java.util.Calendar

import kotlinx.android.synthetic.main.act_locate_my_city.*

import timber.log.Timber

/**
 * Implements UpdateAppInvitationListener so the soft-update invitation can continue startup, and
 * MigrationListener because it is passed to executeMigrations and receives onMigrationComplete.
 */
class LocateMyCityActivity : BaseActivity(), UpdateAppInvitationListener, MigrationListener {
    /**
     * Created in init and replaced on every later init call; setEventListeners dereferences it
     * with !!, so init must run first.
     */
    private var locationListener: LocationListener? = null
    /**
     * The current locateMe subscription, disposed before a new lookup starts and again once a
     * terminal state arrives.
     */
    private var locationListenerDisposable: Disposable? = null
    /**
     * Assigned in init; initCountry and onAddressFound use it, so both must run after init.
     */
    private lateinit var autocompleteListener: AutocompleteListener

    override fun getLayoutId(): Int {
        return R.layout.act_locate_my_city
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    /**
     * Runs on every resume, so the whole startup sequence repeats each time the activity comes
     * back to the foreground.
     */
    override fun onResume() {
        super.onResume()

        if (isUnderMaintenance()) {
            showDialogAppUnderMaintenance(this)
            // Under maintenance, startup stops here, with no migration and no navigation.
            return
        }

        // A forced update never reaches onAppStartup; a soft update defers it to
        // onInviteDismissed.
        if (isForceUpdateNeeded()) {
            requestToUpdateApp(this)
        } else if (isSoftUpdateNeeded()) {
            inviteToUpdateApp(this)
        } else {
            onAppStartup()
        }
    }

    override fun onInviteDismissed() {
        onAppStartup()
    }

    override fun getContext(): Context {
        return this
    }

    /**
     * Startup continues asynchronously in onMigrationComplete once executeMigrations calls back.
     */
    fun onAppStartup() {
        Timber.d("=======> onAppStartup")
        resetPrefsIfNeeded()

        val migrations = Migrations(this)
        migrations.executeMigrations(this)
    }

    override fun onMigrationComplete() {
        Timber.d("=======> onMigrationComplete MAIN")

        // The counter is bumped only after migrations finish, so a resume blocked by maintenance
        // or a forced update is not counted.
        recordNbAppStartup()
        // The Realm to SQLite migration runs synchronously on the calling thread, before the user
        // is loaded, and only while the flag is set.
        if (getPref(this).getBoolean(PREF_IS_SQLITE_MIGRATION_NEEDED, false)) RealmToSQLiteMigrationHelper.executeMigration(applicationContext)

        // Loads the user on the io scheduler and maps to a boolean. If there is any city, the next
        // alert is scheduled and the result becomes true; with no cities it is false. Any error in
        // loading or scheduling lands in the error branch, which falls back to init like the false
        // case.
        addSubscription(
                UserManager.getUser()
                        .subscribeOn(Schedulers.io())
                        .flatMap { user ->
                            Timber.d("=======> onMigrationsComplete user.cities.size = ${user.cities.size}")
                            FirebaseCrashlytics.getInstance().log("=======> onMigrationComplete user.cities.size = ${user.cities.size}")
                            if (user.cities.size > 0) {
                                // Check if the alert must be updated now.
                                val alertRepository = AlertRepository
                                val alarmManagerContract = MyAlarmManager(applicationContext)
                                val calendar = Calendar.getInstance()
                                ScheduleNextAlertInteractor(alertRepository, alarmManagerContract, calendar)
                                        .buildUseCase()
                                        .flatMap { op ->
                                            Timber.d("=======> navigateToCityForecast")
                                            // The scheduling result is ignored; only its success
                                            // turns into true.
                                            Single.just(true)
                                        }

                            } else {
                                Single.just(false)
                            }
                        }
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe({ userHasOneOrMoreCity ->
                            Timber.d("=======> onMigrationsComplete userHasOneOrMoreCity = $userHasOneOrMoreCity")
                            if (userHasOneOrMoreCity)
                                navigateToCityForecast()
                            else
                                init()
                        }) {
                            it.printStackTrace()
                            FirebaseCrashlytics.getInstance().recordException(it)
                            init()
                        }
        )
    }

    private fun navigateToCityForecast() {
        Timber.d("=======> navigateToCityForecast")
        Navigator.navigateToCityForecast(this)
        // Finishing removes this screen from the back stack, so back from the forecast does not
        // return here.
        finish()
    }

    /**
     * Pushes a country to the autocomplete. If countryCode is not among the active codes, it uses
     * the app's countryCode uppercased, or FR when that is inactive too. For example, an address
     * code of BE that is inactive, with an app code of de, gives DE if active, otherwise FR.
     */
    private fun initCountry(countryCode: String = "") {
        Timber.d("=======> initCountry countryCode=$countryCode")
        // Only the second element of the pair is used, as the list of active country codes.
        val activeCountryCodes = getActiveCountries(this).second
        val index = activeCountryCodes.indexOf(countryCode)
        if (index != -1) {
            autocompleteListener.country.onNext(countryCode)
        } else {
            // If App.instance or its countryCode is null, no country is pushed at all.
            App.instance?.countryCode?.let {
                Timber.d("=====> set default country $it")
                var defaultCountryCode = it.toUpperCase()
                if (activeCountryCodes.indexOf(defaultCountryCode) == -1) {
                    defaultCountryCode = "FR"
                }
                autocompleteListener.country.onNext(defaultCountryCode)
            }
        }
    }

    private fun init() {
        Timber.d("=======> init")

        // Each init call creates a new listener and registers it with the lifecycle, in place of
        // the one an earlier call registered.
        locationListener?.let { lifecycle.removeObserver(it) }
        // Registered as a lifecycle observer so it follows this activity's lifecycle events.
        locationListener = LocationListener(this)
        lifecycle.addObserver(locationListener!!)

        // setup city autocomplete
        if (::autocompleteListener.isInitialized) autocompleteListener.removeObservers(this)
        autocompleteListener = AutocompleteListener(this)
        autocompleteListener.observe(this, Observer { autocompleteResult ->
            if (autocompleteResult != null && !autocompleteResult.results.isEmpty()) {
                onCityFound(autocompleteResult.results[0])
            } else {
                showDialogAddCityManually()
            }
        })

        // Called with no argument, so the country comes from the app's default or FR.
        initCountry()

        setEventListeners()

        // Check if we have an in-app message to display
        if (InAppMessageManager.hasScheduledMessage()) {
            val title = "Information"
            val in_app_message = InAppMessageManager.getNextMessage()
            showInfoDialog(this@LocateMyCityActivity, in_app_message, title)
        }
    }

    /**
     * Shows both buttons. Repeated taps on ctaLocate are ignored while a lookup is pending,
     * because the button stays unclickable until a terminal state re-enables it.
     */
    private fun setEventListeners() {
        ctaLocate.visibility = View.VISIBLE
        ctaLocate.setOnClickListener { view ->
            if (!view.isClickable) return@setOnClickListener
            view.isClickable = false
            // Any earlier lookup is disposed before locateMe starts a new one.
            locationListenerDisposable?.dispose()
            locationListenerDisposable = locationListener!!.locateMe()
                    .subscribe({ state ->
                        when (state) {
                            LocationListener.State.FETCHING_LOCATION -> {
                                // keep loading state until we are sure a city has been found
                                // or an error occured.
                                if (!ctaLocate.isLoading) {
                                    ctaLocate.startProgress()
                                }
                            }
                            // Every one of these states ends the lookup: progress stops, the
                            // button is re-enabled and the subscription is disposed.
                            LocationListener.State.LOCATION_FOUND, LocationListener.State.LOCATION_NOT_FOUND,
                            LocationListener.State.PERMISSION_NOT_GRANTED, LocationListener.State.REQUESTING_GPS -> {
                                ctaLocate.stopProgress()
                                ctaLocate.isClickable = true
                                locationListenerDisposable?.dispose()
                            }
                            else -> {}
                        }
                    })
        }

        ctaSearchCity.visibility = View.VISIBLE
        ctaSearchCity.setOnClickListener {
            Navigator.navigateToSearchCity(this)
        }
    }


    /**
     * Needs both a postal code and a locality; otherwise an error is shown and nothing is
     * searched. Once the user confirms, the country is set from the address and the postal code is
     * sent to the autocomplete search. The search's first result then reaches onCityFound through
     * the observer set up in init.
     */
    fun onAddressFound(address: Address?) {
        Timber.d("=====> onAddressFound address=$address")
        if (null == address || null == address.postalCode || null ==
                address.locality) {
            val errorMsgCity = getString(R.string.error_city_not_found)
            showInfoDialog(this, errorMsgCity, "Erreur")
            return
        }

        // ask de user to confirm that the city found is the one he wants

        val confirmCity = getString(R.string.confirm_this_is_your_city)
        val msg = String.format(confirmCity, address.locality, address.postalCode)
        confirmDialog(this, msg) {
            // The third argument is true here, while onActivityResult passes false.
            trackFirstCityAdded(mFirebaseAnalytics, address.locality, true)
            initCountry(address.countryCode)
            autocompleteListener.search.onNext(address.postalCode)
        }
    }

    /**
     * Saves the city to the user. The first city (cities.size == 1 after adding) triggers
     * scheduling of the first alert before navigating, and a scheduling error restarts init
     * instead. With more cities it navigates straight away. An addCity error is only logged, and
     * the user stays on this screen.
     */
    fun onCityFound(city: City?) {
        // we didn't manage to find the current city, let's show add manualy popup
        if (null == city) {
            showDialogAddCityManually()
            return
        }

        UserManager.addCity(city)
                .subscribe(object : SingleObserver<User> {
                    override fun onSubscribe(d: Disposable) {
                        // Registered with the activity's subscriptions as soon as the add starts.
                        addSubscription(d)
                    }

                    override fun onError(e: Throwable) {
                        e.printStackTrace()
                        FirebaseCrashlytics.getInstance().recordException(e)
                    }

                    override fun onSuccess(user: User) {
                        FirebaseCrashlytics.getInstance().log("=======> onCityFound user.cities.size = ${user.cities.size}")
                        if (user.cities.size == 1) {
                            // The user added his first city successfully. It's time to schedule the first alert.
                            // Check if the alert must be updated now.
                            val alertRepository = AlertRepository
                            val alarmManagerContract = MyAlarmManager(applicationContext)
                            val calendar = Calendar.getInstance()
                            addSubscription(
                                    ScheduleNextAlertInteractor(alertRepository, alarmManagerContract, calendar)
                                            .toSingleReuseSameThread()
                                            .subscribe({ op ->
                                                navigateToCityForecast()
                                            }) {
                                                it.printStackTrace()
                                                FirebaseCrashlytics.getInstance().recordException(it)
                                                init()
                                            }
                            )
                        } else {
                            navigateToCityForecast()
                        }
                    }
                })
    }

    fun showDialogAddCityManually() {
        val errorMsgCityNotFound = getString(R.string.city_not_found)
        val title = getString(R.string.information)
        showInfoDialog(this, errorMsgCityNotFound, title)
    }


    /******************************************************************************
     *                             CALLBACKS
     ******************************************************************************
     */


    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        // Only the first grant result is checked. If granted, the address lookup is resumed. If
        // denied, the app settings are opened and the listener is told permission was not granted.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Check if request code and permissions array to make sure that user gave
        // permission to access location
        if (requestCode == PERMISSIONS_REQUEST_CODE && grantResults.isNotEmpty()) {
            // Permission has been granted
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                locationListener?.getAddress()
            } else {
                openSettingsForApp(this)
                locationListener?.onPermissionNotGranted()
            }
        }
    }


    @Deprecated("Deprecated in Java")
    @Suppress("DEPRECATION")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        if (requestCode == Navigator.SEARCH_CITY_REQUEST && resultCode == Activity.RESULT_OK) {
            // The city is null when no data or no extra comes back; onCityFound then shows the
            // manual-add dialog.
            val city = if (data == null) null else data.getParcelableExtra<City>(SEARCH_CITY_EXTRA)
            if (city != null) trackFirstCityAdded(mFirebaseAnalytics, city.name, false)
            onCityFound(city)
        }
    }

    /******************************************************************************
     *                             PREFERENCES
     ******************************************************************************
     */
    private fun resetPrefsIfNeeded() {
        // Deletes the PREF_IS_RESET_ONE key on every startup.
        removePref(getContext(), "PREF_IS_RESET_ONE")
    }

    private fun recordNbAppStartup() {
        // The count starts from 0 when absent. For example, a stored value of 2 becomes 3 on this
        // startup.
        val nb_startup = getPref(this).getInt(PREF_NB_APP_STARTUP, 0) + 1
        setPref(this) { it.putInt(PREF_NB_APP_STARTUP, nb_startup) }
    }
}
