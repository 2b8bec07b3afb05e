/*
 * Lists the three view states; AlertViewModel starts at IDLE.
 */
package alerte.pollen.alerts

enum class AlertViewState {
    LOADING,
    IDLE,
    ERROR;
}
