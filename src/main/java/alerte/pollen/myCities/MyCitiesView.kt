/*
 * Callbacks a CitiesAdapter row uses to report taps to its screen.
 */
package alerte.pollen.myCities

import alerte.pollen.domain.entities.City

import android.view.View

interface MyCitiesView {
    fun onCityClicked(c: City?)
    fun showMenuOptions(v: View, c: City?)
}
