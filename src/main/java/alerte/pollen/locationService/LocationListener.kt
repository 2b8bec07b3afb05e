package alerte.pollen.locationService

import alerte.pollen.R
import alerte.pollen.common.BaseActivity
import alerte.pollen.common.openLocationPermissionRationale
import alerte.pollen.common.openSettingsForLocation
import alerte.pollen.locateMyCity.LocateMyCityActivity
import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.location.Address
import android.location.Geocoder
import android.location.Location
import android.location.LocationManager
import android.os.Bundle
import android.os.Handler
import android.os.ResultReceiver
import androidx.core.app.ActivityCompat
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.OnLifecycleEvent
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.google.android.gms.common.api.GoogleApiClient
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationServices
import com.google.android.gms.tasks.OnFailureListener
import com.google.android.gms.tasks.OnSuccessListener
import io.reactivex.subjects.ReplaySubject
import timber.log.Timber

/**
 * The context is cast to Activity, FragmentActivity and LocateMyCityActivity below, so it must be
 * a LocateMyCityActivity or one of its subclasses.
 */
class LocationListener(val context: BaseActivity) : LifecycleObserver,
        GoogleApiClient.OnConnectionFailedListener, GoogleApiClient.ConnectionCallbacks {

    private var googleApiClient: GoogleApiClient? = null
    /**
     * Provides a simple way of getting a device's location and is well suited for
     * applications that do not require a fine-grained location and that do not need location
     * updates. Gets the best and most recent location currently available, which may be null
     * in rare cases when a location is not available.
     */
    private var mFusedLocationClient: FusedLocationProviderClient? = null
    /**
     * Represents a geographical location.
     */
    private var mLastLocation: Location? = null
    /**
     * Receiver for data sent from FetchAddressIntentService.
     */
    private var mResultReceiver: AddressResultReceiver? = null

    enum class State {
        REQUESTING_GPS,
        PLAY_SERVICES_NOT_AVAILABLE,
        REQUESTING_PERMISSION,
        PERMISSION_NOT_GRANTED,
        FETCHING_LOCATION,
        LOCATION_NOT_FOUND,
        LOCATION_FOUND
    }

    /**
     * A new ReplaySubject for each locateMe call, so states emitted before the caller subscribes,
     * and none from an earlier call, reach it.
     */
    private var state = ReplaySubject.create<State>()

    @OnLifecycleEvent(Lifecycle.Event.ON_CREATE)
    fun create() {
        // Handler() binds to the looper of the calling thread, so results from the service are
        // handled on the thread that ran ON_CREATE.
        mResultReceiver = AddressResultReceiver(Handler())
        mFusedLocationClient = LocationServices.getFusedLocationProviderClient(context as Activity)
    }

    // Starts locating the user and returns the stream of state changes
    fun locateMe(): ReplaySubject<State> {
        state = ReplaySubject.create()
        // Either the GPS or the network provider counts as enabled. Only when both are off does
        // the user get sent to location settings.
        if (!isLocationProviderEnabled()) {
            openSettingsForLocation(context)
            state.onNext(State.REQUESTING_GPS)
            return state
        }

        val availabilityResult = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context)
        Timber.d("==========> play services version = $availabilityResult")
        Timber.d("==========> GOOGLE_PLAY_SERVICES_VERSION_CODE = ${GoogleApiAvailability.GOOGLE_PLAY_SERVICES_VERSION_CODE}")

        (if (availabilityResult != ConnectionResult.SUCCESS) {
            when (availabilityResult) {
                ConnectionResult.SERVICE_MISSING -> {
                    Timber.d("==========> play services SERVICE_MISSING")
                }
                ConnectionResult.SERVICE_UPDATING -> {
                    Timber.d("==========> play services SERVICE_UPDATING")
                }
                ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED -> {
                    Timber.d("==========> play services SERVICE_VERSION_UPDATE_REQUIRED")
                }
                ConnectionResult.SERVICE_DISABLED -> {
                    Timber.d("==========> play services SERVICE_DISABLED")
                }
                ConnectionResult.SERVICE_MISSING_PERMISSION -> {
                    Timber.d("==========> play services SERVICE_MISSING_PERMISSION")
                }
                ConnectionResult.SERVICE_INVALID -> {
                    Timber.d("==========> play services SERVICE_INVALID")
                }
            }

            // getErrorDialog can return null for codes the user cannot resolve, in which case no
            // dialog is shown.
            GoogleApiAvailability.getInstance().getErrorDialog(context as Activity, availabilityResult, DIALOG_REQUEST_CODE)?.show()
            state.onNext(State.PLAY_SERVICES_NOT_AVAILABLE)
            // Two states are emitted in this order, so subscribers see both the reason and the
            // final outcome.
            state.onNext(State.LOCATION_NOT_FOUND)
            return state
        } else if (GoogleApiAvailability.GOOGLE_PLAY_SERVICES_VERSION_CODE < GOOGLE_PLAY_SERVICES_WITH_NEW_LOCATION_API) { // old API
            createGoogleApiClient()
            return state
        } else {
            start()
            return state
        })
    }

    /**
     * Gets the address for the last known location.
     */
    fun start() {
        // When permission is missing, this path ends with the request or the rationale, and
        // getAddress is not called here.
        if (!isLocationPermissionGranted()) {
            requestPermissions()
        } else {
            getAddress()
        }
    }

    @SuppressWarnings("MissingPermission")
    fun getAddress() {
        Timber.d("====> getAddress")
        state.onNext(State.FETCHING_LOCATION)
        // lastLocation returns a cached fix and does not request a new one. Listeners are tied to
        // the activity, so they are removed when it stops.
        mFusedLocationClient!!.lastLocation
                .addOnSuccessListener(context as Activity, OnSuccessListener { location ->
                    // Got last known location. In some rare situations this can be null.
                    if (location == null) {
                        (context as LocateMyCityActivity).showDialogAddCityManually()
                        state.onNext(State.LOCATION_NOT_FOUND)
                        return@OnSuccessListener
                    }

                    // Stored so startFetchAddressIntentService can put it in the intent.
                    mLastLocation = location

                    // Determine whether a Geocoder is available.
                    if (!Geocoder.isPresent()) {
                        val noGeocoderAvailable = context.getString(R.string.no_geocoder_available)
                        context.showToast(noGeocoderAvailable)
                        state.onNext(State.LOCATION_NOT_FOUND)
                        return@OnSuccessListener
                    }

                    // The outcome arrives later through AddressResultReceiver, which emits
                    // LOCATION_FOUND or LOCATION_NOT_FOUND.
                    startFetchAddressIntentService()
                })
                .addOnFailureListener(context, OnFailureListener { e ->
                    state.onNext(State.LOCATION_NOT_FOUND)
                    e.printStackTrace()
                })
    }

    /**
     * Return the current state of the permissions needed.
     */
    fun isLocationPermissionGranted(): Boolean {
        return ActivityCompat
                .checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
    }

    /**
     * Requests location permissions.
     */
    fun requestPermissions() {
        Timber.d("====> requestPermissions")
        state.onNext(State.REQUESTING_PERMISSION)
        // True only after an earlier denial without "Don't ask again"; false on the first request
        // and after a permanent denial.
        val shouldProvideRationale = ActivityCompat.shouldShowRequestPermissionRationale(context as Activity, Manifest.permission.ACCESS_FINE_LOCATION)

        // Provide an additional rationale to the user. This would happen if the user denied the
        // request previously, but didn't check "Don't ask again". This is often when the
        // permission rationale dialog should be shown.
        if (shouldProvideRationale) {
            openLocationPermissionRationale(context)
        } else {
            // Request permission. It's possible this can be auto answered if device policy
            // sets the permission in a given state or the user denied the request
            // previously and ticked the 'Don't ask again' checkbox.
            ActivityCompat.requestPermissions(context, arrayOf(Manifest.permission.ACCESS_FINE_LOCATION),
                    PERMISSIONS_REQUEST_CODE)
        }
    }

    fun onPermissionNotGranted() {
        state.onNext(State.PERMISSION_NOT_GRANTED)
    }

    /**
     * Returns whether the GPS or the network location provider is enabled.
     */
    fun isLocationProviderEnabled(): Boolean {
        val lm = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        val gpsEnabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER)
        val networkEnabled = lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER)

        return gpsEnabled || networkEnabled
    }

    /**
     * Creates an instance of GoogleAPIClient.
     */
    fun createGoogleApiClient() {
        // enableAutoManage ties connect and disconnect to the activity lifecycle and reports
        // connection failures to onConnectionFailed through this listener.
        googleApiClient = GoogleApiClient.Builder(context)
                .enableAutoManage(context as FragmentActivity, this)
                .addApi(LocationServices.API)
                .addConnectionCallbacks(this).build()
    }

    override fun onConnected(bundle: Bundle?) {
        // A successful connection continues into the same permission check and address lookup as
        // the newer API path.
        start()
    }

    override fun onConnectionSuspended(cause: Int) {
        Timber.d("==========> onConnectionSuspended")
    }

    override fun onConnectionFailed(result: ConnectionResult) {
        (context as LocateMyCityActivity).showDialogAddCityManually()
        state.onNext(State.LOCATION_NOT_FOUND)
    }

    private inner class AddressResultReceiver
    /**
     * Create a new ResultReceiver to receive results.  Your
     * [onReceiveResult] method will be called from the thread running
     * `handler` if given, or from an arbitrary thread if null.
     */
    internal constructor(handler: Handler) : ResultReceiver(handler) {

        /**
         * Receives data sent from FetchAddressIntentService and passes the found address
         * or the failure on to the activity.
         */
        override fun onReceiveResult(resultCode: Int, resultData: Bundle) {
            // Result codes other than FAILURE_RESULT and SUCCESS_RESULT emit no state.
            if (resultCode == FAILURE_RESULT) {
                val mAddressOutput = resultData.getString(RESULT_DATA_KEY)
                (context as LocateMyCityActivity).showDialogAddCityManually()
                state.onNext(State.LOCATION_NOT_FOUND)
            } else if (resultCode == SUCCESS_RESULT) {
                (context as LocateMyCityActivity).onAddressFound(resultData.getParcelable<Address>(RESULT_DATA_KEY))
                state.onNext(State.LOCATION_FOUND)
            }
        }
    }

    /**
     * Starts an intent service to fetch the address.
     */
    private fun startFetchAddressIntentService() {
        val intent = Intent(context, FetchAddressIntentService::class.java)
        // The receiver is sent in the intent; the service reads it under the same RECEIVER key and
        // replies through it.
        intent.putExtra(RECEIVER, mResultReceiver)
        intent.putExtra(LOCATION_DATA_EXTRA, mLastLocation)
        context.startService(intent)

    }
}
