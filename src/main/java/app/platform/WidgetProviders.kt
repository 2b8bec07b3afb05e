package app.platform

import alerte.pollen.ui.widget.ProviderWidgetLarge
import alerte.pollen.ui.widget.ProviderWidgetSmall
import android.appwidget.AppWidgetManager
import app.widget.WidgetSize
import p5.a_2

fun getAppWidgets(appWidgetManager: AppWidgetManager, packageName: String): List<Pair<Int, WidgetSize>> {
    a_2.a("====> getAppWidgets $packageName")
    a_2.a("====> ProviderWidgetLarge::javaClass.name ${ProviderWidgetLarge::class.java.name}")
    val allWidgetsProviders = appWidgetManager.installedProviders
    val widgets = mutableListOf<Pair<Int, WidgetSize>>()

    // This pass only logs the matching providers; ids are collected in the next pass.
    allWidgetsProviders.filter {
        it.provider.packageName == packageName
    }.forEach {
        a_2.a("====> 1 ${it.provider.packageName}")
        a_2.a("====> 1 ${it.provider.className}")
        a_2.a("====> 1 ${it.provider.shortClassName}")
    }

    allWidgetsProviders.filter {
        it.provider.packageName == packageName
    }.forEach {
        // Ids placed for this provider only; a provider with no placed widgets adds nothing.
        val allWidgets = appWidgetManager.getAppWidgetIds(it.provider)
        allWidgets.forEach { widgetId ->
            a_2.a("====> 2 widgetId=$widgetId")
            // For a provider that is neither the large nor the small class, the null makes
            // return@forEach skip this id, so it is never listed.
            widgets.add(widgetId to when (it.provider.className) {
                ProviderWidgetLarge::class.java.name -> WidgetSize.BIG
                ProviderWidgetSmall::class.java.name -> WidgetSize.SMALL
                else -> null
            }?:return@forEach)
        }
    }

    return widgets
}
