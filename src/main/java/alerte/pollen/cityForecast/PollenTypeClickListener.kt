/*
 * Callback AllergyAdapter rows use to report which pollen type was tapped.
 */
package alerte.pollen.cityForecast

interface PollenTypeClickListener  {
    fun onPollenTypeClicked(pollenName: String)
}
