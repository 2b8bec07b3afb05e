/*
 * The update invitation's callback contract: onInviteDismissed lets the caller continue startup,
 * and getContext supplies its Context.
 */
package alerte.pollen.locateMyCity

import android.content.Context

interface UpdateAppInvitationListener {
    fun onInviteDismissed()
    fun getContext(): Context
}
