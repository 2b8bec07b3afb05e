@file:JvmName("LocationListenerKt")

package alerte.pollen.locationService

/**
 * Name of the tag for logging.
 */
val TAG_LocationListener = "LocationListener"
/**
 * The intent extra key for the receiver.
 */
val RECEIVER = "$PACKAGE_NAME.RECEIVER"
/**
 * The receiver message extra key.
 */
val RESULT_DATA_KEY = "$PACKAGE_NAME.RESULT_DATA_KEY"
/**
 * The intent extra key for the current data for which address lookup occurred.
 */
val LOCATION_DATA_EXTRA = "$PACKAGE_NAME.LOCATION_DATA_EXTRA"
/**
 * The result code for success.
 */
val SUCCESS_RESULT = 0
/**
 * The result code for failure.
 */
val FAILURE_RESULT = 1
/**
 * Play services versions below this one use a GoogleApiClient for locating.
 */
val GOOGLE_PLAY_SERVICES_WITH_NEW_LOCATION_API = 1102000
/**
 * Prefix of the intent extra keys.
 */
private const val PACKAGE_NAME = "com.google.android.gms.location.sample.locationaddress"
/**
 * Code used in requesting runtime permissions.
 */
val PERMISSIONS_REQUEST_CODE = 34
/**
 * Code to allow user to install google play services
 */
val DIALOG_REQUEST_CODE = 35
