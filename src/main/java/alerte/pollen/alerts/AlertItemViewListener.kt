/*
 * Callbacks an alert list item uses to report a tap or request its options menu.
 */
package alerte.pollen.alerts

import alerte.pollen.domain.entities.Alert

import android.view.View

interface AlertItemViewListener {
    fun onClick(alert: Alert?)
    fun showOptionsMenu(v: View, alert: Alert?)
}
