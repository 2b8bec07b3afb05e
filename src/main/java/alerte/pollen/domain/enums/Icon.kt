/*
 * Weather icon kinds, each carrying a lowercase key string with its words run together, such as
 * partlycloudy.
 */
package alerte.pollen.domain.enums

enum class Icon(val type: String) {
    ICON_CLEAR("clear"),
    ICON_PARTLY_CLOUDY("partlycloudy"),
    ICON_CLOUDY("cloudy"),
    ICON_SNOW("snow"),
    ICON_DRIZZLE("drizzle"),
    ICON_FOGGY("foggy"),
    ICON_SCATTERED_SHOWERS("scatteredshowers"),
    ICON_ISOLATED_THUNDER_STORMS("isolatedthunderstorms"),
    ICON_THUNDER_STORMS("thunderstorms"),
}
