/*
 * Lists this package's placed home-screen widgets with their size. It keeps the installed
 * providers whose package matches, asks AppWidgetManager for each one's widget ids, and maps the
 * provider class to WidgetSize.BIG or SMALL.
 */
package app.platform

import alerte.pollen.widget.ProviderWidgetLarge
import alerte.pollen.widget.ProviderWidgetSmall
import android.appwidget.AppWidgetManager
import alerte.pollen.widget.WidgetSize
import timber.log.Timber

fun getAppWidgets(appWidgetManager: AppWidgetManager, packageName: String): List<Pair<Int, WidgetSize>> {
    Timber.d("====> getAppWidgets $packageName")
    Timber.d("====> ProviderWidgetLarge::javaClass.name ${ProviderWidgetLarge::class.java.name}")
    val allWidgetsProviders = appWidgetManager.installedProviders
    val widgets = mutableListOf<Pair<Int, WidgetSize>>()

    // This first pass only logs the matching providers. The result is built by the second pass.
    allWidgetsProviders.filter {
        it.provider.packageName == packageName
    }.forEach {
        Timber.d("====> 1 ${it.provider.packageName}")
        Timber.d("====> 1 ${it.provider.className}")
        Timber.d("====> 1 ${it.provider.shortClassName}")
    }

    allWidgetsProviders.filter {
        it.provider.packageName == packageName
    }.forEach {
        val allWidgets = appWidgetManager.getAppWidgetIds(it.provider)
        allWidgets.forEach { widgetId ->
            Timber.d("====> 2 widgetId=$widgetId")
            // An id whose provider class is neither the large nor the small widget is skipped.
            // return@forEach exits the inner lambda for that id only, so the remaining ids are
            // still visited.
            widgets.add(widgetId to (when (it.provider.className) {
                ProviderWidgetLarge::class.java.name -> WidgetSize.BIG
                ProviderWidgetSmall::class.java.name -> WidgetSize.SMALL
                else -> null
            }?:return@forEach))
        }
    }

    return widgets
}
