/*
 * Immutable holder for a city's id, name, postal code, coordinates and country.
 */
package app.pollen

data class City(
        val id: String,
        val name: String,
        val zipcode: String,
        val latitude: Double,
        val longitude: Double,
        val country: String
)
