/*
 * Declares an empty singleton object with no members or behavior.
 */
package alerte.pollen.alerts

object AlertManager
