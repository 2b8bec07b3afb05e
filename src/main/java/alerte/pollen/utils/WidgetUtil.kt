/*
 * Finds this app's placed home-screen widgets through AppWidgetManager and links them to stored
 * settings. getAppWidgets lists each widget id with a size chosen from its provider class.
 * getCityIdsWithWidget reads the city id stored under the matching size prefix plus that id.
 * getWidgets pairs each placed widget with its provider class name and provider info.
 */
package alerte.pollen.utils

import alerte.pollen.widget.ProviderWidgetLarge
import alerte.pollen.widget.ProviderWidgetSmall
import alerte.pollen.widget.WIDGET_FORECAST_PREFIX_LARGE
import alerte.pollen.widget.WIDGET_FORECAST_PREFIX_SMALL
import alerte.pollen.widget.WidgetSize
import android.annotation.SuppressLint
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProviderInfo
import android.content.Context
import timber.log.Timber

/**
 * Returns one entry per widget, keeping duplicates when two widgets show the same city. A widget
 * with no stored key contributes an empty string, because the default is "" rather than null.
 */
fun getCityIdsWithWidget(context: Context): MutableList<String> {
    Timber.d("=====> getCityIdsWithWidget")
    val cityIdList: MutableList<String> = mutableListOf()

    val appWidgetManager = AppWidgetManager.getInstance(context)
    val packageName = context.packageName

    // The map result is discarded and serves only as a loop that fills cityIdList.
    getAppWidgets(appWidgetManager, packageName).map {
        val cityId = when (it.second) {
            WidgetSize.BIG -> getPref(context)
                .getString("$WIDGET_FORECAST_PREFIX_LARGE${it.first}", "")
            WidgetSize.SMALL -> getPref(context)
                .getString("$WIDGET_FORECAST_PREFIX_SMALL${it.first}", "")
        }

        cityId?.apply {
            Timber.d("=====> getCityIdsWithWidget widgetId=${it.first}, cityId=$cityId")
            cityIdList.add(this)
        }
    }

    return cityIdList
}

@SuppressLint("NewApi")
fun getAppWidgets(appWidgetManager: AppWidgetManager, packageName: String): MutableList<Pair<Int, WidgetSize>> {
    Timber.d("====> getAppWidgets $packageName")
    Timber.d("====> ProviderWidgetLarge::javaClass.name ${ProviderWidgetLarge::class.java.name}")
    val installedProviders = appWidgetManager.installedProviders
    val appWidgetList = mutableListOf<Pair<Int, WidgetSize>>()

    // This first pass over the package's providers only logs their names and adds nothing to the
    // list.
    installedProviders
        .filter { it.provider.packageName == packageName }
        .map {
            Timber.d("====> 1 ${it.provider.packageName}")
            Timber.d("====> 1 ${it.provider.className}")
            Timber.d("====> 1 ${it.provider.shortClassName}")
        }

    // Ids come from each provider's placed instances. Providers whose class is neither widget
    // class fall through the when, so their widgets are left out.
    installedProviders
        .filter { it.provider.packageName == packageName }
        .map { widgetProvider ->
            appWidgetManager.getAppWidgetIds(widgetProvider.provider).map { id ->
                Timber.d("====> 2 widgetId=$id")
                when (widgetProvider.provider.className) {
                    ProviderWidgetLarge::class.java.name -> appWidgetList.add(Pair(id, WidgetSize.BIG))
                    ProviderWidgetSmall::class.java.name -> appWidgetList.add(Pair(id, WidgetSize.SMALL))
                }
            }
        }

    return appWidgetList
}

@SuppressLint("NewApi")
fun getWidgets(appWidgetManager: AppWidgetManager, packageName: String): MutableList<Pair<String, AppWidgetProviderInfo>> {
    val installedProviders = appWidgetManager.installedProviders
    val appWidgetList: MutableList<Pair<String, AppWidgetProviderInfo>> = mutableListOf()

    installedProviders
        .filter { it.provider.packageName == packageName }
        .map { widgetProvider ->
            appWidgetManager.getAppWidgetIds(widgetProvider.provider).map { id ->
                val info = appWidgetManager.getAppWidgetInfo(id)
                // getAppWidgetInfo may return null for an id, and such widgets are skipped rather
                // than added.
                info?.run {
                    appWidgetList.add(Pair(widgetProvider.provider.className, info))
                }
            }
        }

    return appWidgetList
}
