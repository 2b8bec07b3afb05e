/*
 * Closed set of theme choices, one empty subclass per theme.
 */
package alerte.pollen.domain.enums

sealed class AppTheme {
    class UBE : AppTheme()
    class MINT : AppTheme()
    class SUNNY : AppTheme()
    class ICE : AppTheme()
    class METIS : AppTheme()
}
