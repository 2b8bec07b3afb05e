/*
 * Source-only marker for the appStart property; it has no runtime effect.
 */
package alerte.pollen.utils

@Retention(AnnotationRetention.SOURCE)
annotation class AppStart
