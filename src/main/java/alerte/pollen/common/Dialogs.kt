/*
 * Builds and immediately shows Android AlertDialogs, all styled with MyAlertDialog, for
 * confirmations, information, app update or rating invitations, maintenance notices and location
 * permission or settings prompts. Each function creates its own builder and dialog, so callers
 * only pass a context, an activity or a listener and react through callbacks. The only shared
 * state is the isRatingDialogShown flag, which limits the rating invitation, while rating answers
 * are persisted through setPref under PREF_IS_APP_RATED.
 */
package alerte.pollen.common

import alerte.pollen.R
import alerte.pollen.cityForecast.PREF_IS_APP_RATED
import alerte.pollen.locateMyCity.UpdateAppInvitationListener
import alerte.pollen.locationService.PERMISSIONS_REQUEST_CODE
import alerte.pollen.utils.openPlayStore
import alerte.pollen.utils.setPref

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.provider.Settings

import androidx.core.app.ActivityCompat

import timber.log.Timber

/**
 * Dialog managing:
 *
 * - [confirmDialog]: display a dialog to confirm an action
 * - [showInfoDialog]: display an info dialog box.
 * - [showDialogGoToShop]: display an information dialog with a link to go to the shop
 * - [inviteToRateApp]: dialog inviting user to rate the app
 * - [inviteToUpdateApp]: dialog inviting user to update the app
 */

var isRatingDialogShown = false

/**
 * The OK button runs okListener before dismissing; the No button and back or outside taps only
 * cancel, so the action never runs on refusal.
 */
fun confirmDialog(context: Context, message : String, okListener: Runnable) {
    val builder = androidx.appcompat.app.AlertDialog.Builder(context, R.style.MyAlertDialog)
    builder.setTitle(R.string.title_confirm_dialog)
    builder.setMessage(message)
            .setCancelable(true)
            .setPositiveButton(android.R.string.ok) { dialog, id ->
                okListener.run()
                dialog?.dismiss()
            }
            .setNeutralButton(R.string.no) { dialog, id -> dialog?.cancel() }

    val alert = builder.create()
    alert.show()
}

fun showInfoDialog (context: Context, message: String, title: String) {

    val builder = androidx.appcompat.app.AlertDialog.Builder(context, R.style.MyAlertDialog)
    builder.setTitle(title)
    builder.setMessage(message)
    builder.setPositiveButton(android.R.string.ok, { dialog, which -> dialog?.dismiss()})
    builder.create().show()
}

fun showDialogGoToShop(context: Context, message: String) {

    val builder = androidx.appcompat.app.AlertDialog.Builder(context, R.style.MyAlertDialog)
    builder.setTitle(R.string.information)
    builder.setMessage(message)
    builder.setCancelable(true)
    builder.setPositiveButton(R.string.go_to_shop, { di: DialogInterface?, which ->
        Navigator.navigateToShop(context = context)
        di?.dismiss()
    })
    builder.create().show()
}

/**
 * The listener supplies the context and is told through onInviteDismissed only when the user
 * leaves the invitation without choosing to update.
 */
fun inviteToUpdateApp(listener: UpdateAppInvitationListener) {
    Timber.d("=======> inviteToUpdateApp")

    val builder = androidx.appcompat.app.AlertDialog.Builder(listener.getContext(), R.style.MyAlertDialog)
    builder.setTitle(R.string.new_version_available)
    builder.setMessage(R.string.invite_to_update_app)
            .setCancelable(true)
    // Captured by both callbacks: the positive button sets it before cancelling, because
    // cancelling also fires the dismiss listener below.
    var hasClickUpdate = false
    builder.setPositiveButton(R.string.update) { dialog, id ->
        hasClickUpdate = true
        openPlayStore(listener.getContext())
        dialog?.cancel()
    }

    // Runs on every way the dialog closes (button, back, outside tap), so the flag is what tells a
    // refusal from an update.
    builder.setOnDismissListener {
        if(!hasClickUpdate) listener.onInviteDismissed()
    }

    val alert = builder.create()
    alert.show()
}

/**
 * The dialog cannot be cancelled and offers only the update button, which opens the store.
 */
fun requestToUpdateApp(activity: Activity) {
    Timber.d("=======> requestToUpdateApp")
    val builder = androidx.appcompat.app.AlertDialog.Builder(activity, R.style.MyAlertDialog)
    builder.setTitle(R.string.update_required)
    builder.setMessage(R.string.request_to_update_app)
            .setCancelable(false)
    builder.setPositiveButton(R.string.update) { dialog, id ->
        openPlayStore(activity)
    }

    builder.create().show()
}

/**
 * With no buttons and cancelling disabled, the user cannot close this dialog from within it.
 */
fun showDialogAppUnderMaintenance(activity: Activity) {
    Timber.d("=======> showDialogAppUnderMaintenance")
    val builder = androidx.appcompat.app.AlertDialog.Builder(activity, R.style.MyAlertDialog)
    builder.setTitle(R.string.title_maintenance)
    builder.setMessage(R.string.description_maintenance)
        .setCancelable(false)
    builder.create().show()
}

fun inviteToRateApp(context: Context) {
    // Nothing in this file resets the flag, so once set to true, later calls return without
    // showing anything.
    if (isRatingDialogShown)
        return
    isRatingDialogShown = true

    val builder = androidx.appcompat.app.AlertDialog.Builder(context, R.style.MyAlertDialog)
    builder.setTitle(String.format(context.resources.getString(R.string.title_rate_app),context.resources.getString(R.string.app_name)))
    builder.setMessage(R.string.invite_to_rate_app)
            .setCancelable(true)
    // Both OK and No store PREF_IS_APP_RATED as true, so either answer counts as handled; closing
    // with back or an outside tap stores nothing.
    builder.setPositiveButton(android.R.string.ok) { dialog, id ->
        setPref(context) { editor -> editor.putBoolean(PREF_IS_APP_RATED, true) }
        openPlayStore(context)
        dialog?.cancel()
    }
    builder.setNeutralButton(R.string.no) { dialog, id ->
        setPref(context) { editor -> editor.putBoolean(PREF_IS_APP_RATED, true) }
        dialog?.cancel()
    }
    builder.create().show()
}

fun openLocationPermissionRationale(context: Context) {
    val builder : androidx.appcompat.app.AlertDialog.Builder = androidx.appcompat.app.AlertDialog.Builder(context, R.style.MyAlertDialog)
    builder.setTitle(R.string.permission_needed)
    builder.setMessage(R.string.permission_rationale)
    // The context must be a BaseActivity or this cast throws; the permission result goes back to
    // that activity under PERMISSIONS_REQUEST_CODE.
    builder.setPositiveButton(R.string.settings) { _, _ ->
        ActivityCompat.requestPermissions(context as BaseActivity, arrayOf(Manifest.permission.ACCESS_FINE_LOCATION), PERMISSIONS_REQUEST_CODE)
    }

    val alert = builder.create()
    alert.show()
}

fun openSettingsForLocation(context: Context) {
    val builder : androidx.appcompat.app.AlertDialog.Builder = androidx.appcompat.app.AlertDialog.Builder(context, R.style.MyAlertDialog)
    builder.setTitle(R.string.gps_disabled)
    builder.setMessage(R.string.activate_your_gps)
    // Opens the system location source screen so the user can turn location on; the result is not
    // tracked here.
    builder.setPositiveButton(R.string.settings) { _, _ ->
        val intent: Intent = Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS)
        context.startActivity(intent)
    }

    val alert = builder.create()
    alert.show()
}

fun openSettingsForApp(context: Context){
    val builder : androidx.appcompat.app.AlertDialog.Builder = androidx.appcompat.app.AlertDialog.Builder(context, R.style.MyAlertDialog)
    builder.setTitle(R.string.gps_disabled)
    builder.setMessage(R.string.location_permission_denied_explanation)
    builder.setPositiveButton(R.string.settings) { _, _ ->
        openDeviceSettings(context)
    }

    val alert = builder.create()
    alert.show()
}
/**
 * Builds an intent for the system app details screen so the user can grant the denied location
 * permission manually.
 */
private fun openDeviceSettings(context : Context) {
    val intent = Intent()
    intent.action = Settings.ACTION_APPLICATION_DETAILS_SETTINGS;
    // The package name is fixed here rather than read from the context.
    intent.data = Uri.fromParts("package", "alerte.pollen", null);
    // The new task flag lets the settings screen start even when the context is not an activity.
    intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK;
    context.startActivity(intent);
}
