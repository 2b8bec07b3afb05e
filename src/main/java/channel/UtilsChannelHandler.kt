/*
 * Answers Flutter's utility queries on the utils channel: timezone, startup route, stored
 * preferences and first install time. Each branch replies at once on the calling thread and reads
 * through the context that ContextProvider returns. Unknown method names get notImplemented.
 */
package channel

import alerte.pollen.MainActivity
import app.logging.Logger
import app.platform.PackageUtils
import app.platform.getPrefs
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.util.TimeZone

class UtilsChannelHandler(
    val contextProvider: ContextProvider
) : MethodChannelHandler() {

    private val methodNames = listOf(
        "getAppFirstInstallTime",
        "getPrefString",
        "getPrefBoolean",
        "getPrefInt",
        "getStartupData",
        "getTimezoneInfo"
    )

    override fun methodNames(): List<String> {
        return methodNames
    }

    override fun channelName(): String {
        return "alerte.pollen/channel-utils"
    }

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        when (call.method) {
            "getTimezoneInfo" -> {
                val timezone = TimeZone.getDefault()
                val currentMillis = System.currentTimeMillis()
                // getOffset includes any daylight saving in effect at that instant, so the value
                // for the same zone id can change across the year.
                val offsetMillis = timezone.getOffset(currentMillis)
                // Integer division gives whole minutes: +05:30 is 19,800,000 ms, which becomes
                // 330, and -03:30 becomes -210.
                val offsetMinutes = offsetMillis / 60000

                result.success(mapOf(
                    "timezoneId" to timezone.id,
                    "utcOffsetMinutes" to offsetMinutes
                ))
            }
            "getStartupData" -> {
                val context = contextProvider.getContext()
                // The initial route is only available when the context is MainActivity; any other
                // context gets a null reply.
                if (context is MainActivity) {
                    result.success(context.initialRoute)
                } else {
                    result.success(null)
                }
            }
            "getPrefString" -> {
                val key = call.argument<String>("key")
                // A missing key returns the defaults "", false and 0 in these three branches, so
                // Dart cannot tell an absent key from a stored default value.
                val pref = getPrefs(contextProvider.getContext()).getString(key, "")
                Logger.log("=====> getPref key=$key pref=$pref")
                result.success(pref)
            }
            "getPrefBoolean" -> {
                val key = call.argument<String>("key")
                val pref = getPrefs(contextProvider.getContext()).getBoolean(key, false)
                Logger.log("=====> getPref key=$key pref=$pref")
                result.success(pref)
            }
            "getPrefInt" -> {
                val key = call.argument<String>("key")
                val pref = getPrefs(contextProvider.getContext()).getInt(key, 0)
                Logger.log("=====> getPref key=$key pref=$pref")
                result.success(pref)
            }
            "getAppFirstInstallTime" -> {
                val firstInstallTime = PackageUtils.getFirstInstallTime(contextProvider.getContext())
                // A null from PackageUtils becomes an ERROR reply rather than a null success.
                if (firstInstallTime != null) {
                    result.success(firstInstallTime.toLong())
                } else {
                    result.error(
                        "ERROR",
                        "First install time not found",
                        null
                    )
                }
            }
            else -> {result.notImplemented()}
        }
    }
}
