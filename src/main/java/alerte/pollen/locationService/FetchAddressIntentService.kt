package alerte.pollen.locationService

import alerte.pollen.R
import android.app.IntentService
import android.content.Intent
import android.location.Address
import android.location.Geocoder
import android.location.Location
import android.os.Bundle
import android.os.ResultReceiver
import android.util.Log
import java.io.IOException
import java.util.Locale

/**
 * Asynchronously handles an intent using a worker thread. Receives a ResultReceiver object and a
 * location through an intent. Tries to fetch the address for the location using a Geocoder, and
 * sends the result to the ResultReceiver.
 */
class FetchAddressIntentService: IntentService(TAG_FetchAddressIntentService) {

    /**
     * Held in a field so both deliverResultToReceiver overloads can reach it. It is set from each
     * intent before anything is sent.
     */
    private var mReceiver: android.os.ResultReceiver? = null

    /**
     * Tries to get the location address using a Geocoder. If successful, sends an address to a
     * result receiver. If unsuccessful, sends an error message instead.
     * Note: We define a [android.os.ResultReceiver] in LocationListener to process content
     * sent from this service.
     *
     * This service calls this method from the default worker thread with the intent that started
     * the service. When this method returns, the service automatically stops.
     */
    @Deprecated("Deprecated in Java")
    override fun onHandleIntent(intent: Intent?) {
        // Stays empty unless a Geocoder exception is caught. The check below uses this to tell a
        // failed lookup from a lookup that simply found nothing.
        var errorMessage = ""

        // Get the receiver passed to this service through an extra.
        mReceiver = intent!!.getParcelableExtra<android.os.ResultReceiver>(RECEIVER)

        // Without a receiver the service returns without sending anything, so the caller is never
        // told about this request.
        if (mReceiver == null) {
            Log.wtf(TAG_FetchAddressIntentService, "No receiver received. There is nowhere to send the results.")
            return
        }

        val location = intent.getParcelableExtra<Location>(LOCATION_DATA_EXTRA)

        // Check if the location was provided
        if (location == null) {
            errorMessage = getString(R.string.no_location_data_provided)
            Log.wtf(TAG_FetchAddressIntentService, errorMessage)
            deliverResultToReceiver(FAILURE_RESULT, errorMessage)
            return
        }

        // Errors could still arise from using the Geocoder, for example, if there is no
        // connectivity, or if the Geocoder is given illegal location data. Or, the Geocoder may
        // simply not have an address for a location. In all these cases, we communicate with the
        // receiver using a resultCode indicating failure. If an address is found, we use a
        // resultCode indicating success.

        // The Geocoder's responses are localized for the given
        // Locale, which represents a specific geographical or linguistic region. Locales are used
        // to alter the presentation of information such as numbers or dates to suit the conventions
        // in the region they describe.
        val geocoder = Geocoder(this, Locale.getDefault())

        // Address found using the Geocoder.
        var addresses: List<Address>? = null

        try {
            // At most one result is asked for, and only addresses[0] is ever read.
            addresses = geocoder.getFromLocation(location.latitude, location.longitude, 1)
        } catch (ioException: IOException) {
            // Catch network or other I/O problems.
            errorMessage = getString(R.string.service_not_available)
            Log.e(TAG_FetchAddressIntentService, errorMessage, ioException)
        } catch (illegalArgumentException: IllegalArgumentException) {
            // Catch invalid latitude or longitude values.
            errorMessage = getString(R.string.invalid_lat_long_used)
            Log.e(TAG_FetchAddressIntentService,
                    "$errorMessage. Latitude = ${location.latitude}, Longitude = ${location.longitude}",
                    illegalArgumentException)
        }

        // Handle case where no address was found.
        if (addresses == null || addresses.isEmpty())
        {
            // The catch blocks have already set the message for I/O or bad coordinates, so only a
            // null or empty result with no exception gets the "no address found" text.
            if (errorMessage.isEmpty())
            {
                errorMessage = getString(R.string.no_address_found)
                Log.e(TAG_FetchAddressIntentService, errorMessage)
            }
            deliverResultToReceiver(FAILURE_RESULT, errorMessage)
        }
        else
        {
            // Safe to index because the branch above handles null and empty lists.
            val address = addresses[0]
            deliverResultToReceiver(SUCCESS_RESULT, address)
        }
    }

    /**
     * Sends a resultCode and message to the receiver.
     */
    private fun deliverResultToReceiver(resultCode: Int, message: String) {
        val bundle = Bundle()
        bundle.putString(RESULT_DATA_KEY, message)
        // Non-null here because onHandleIntent returns before any delivery when no receiver was
        // passed.
        mReceiver!!.send(resultCode, bundle)
    }

    /**
     * Sends a resultCode and address to the receiver.
     */
    private fun deliverResultToReceiver(resultCode: Int, address: Address
    ) {
        val bundle = Bundle()
        bundle.putParcelable(RESULT_DATA_KEY, address)
        mReceiver!!.send(resultCode, bundle)
    }
}
