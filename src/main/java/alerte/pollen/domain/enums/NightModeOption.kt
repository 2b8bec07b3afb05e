/*
 * Night mode choices: follow the system, always on, or always off.
 */
package alerte.pollen.domain.enums

enum class NightModeOption {
    SYSTEM_DEFAULT,
    ALWAYS_ON,
    ALWAYS_OFF
}
