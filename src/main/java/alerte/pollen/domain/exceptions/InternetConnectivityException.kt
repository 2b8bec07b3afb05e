/*
 * Bare exception type that carries no message or cause.
 */
package alerte.pollen.domain.exceptions

class InternetConnectivityException : Exception()
