package alerte.pollen.data

/**
 * What the data layer needs to know of the app; the Application implements it.
 */
interface AppContract {
    fun getAppVersion(): String
    fun getFirstInstallTime(): Long?
    fun getLastUpdateTime(): Long?
}
