@file:JvmName("FetchAddressIntentServiceKt")

package alerte.pollen.locationService

/**
 * Name of the tag for logging.
 */
val TAG_FetchAddressIntentService = "FetchAddressIS"
