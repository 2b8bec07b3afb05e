/*
 * Routes alarm calls from Flutter to AlertManager and AlarmScheduler. onMethodCall dispatches by
 * method name, and each handler checks its argument before it collects an AlertManager flow and
 * turns each emitted item into a channel reply. Each call builds a new AlarmScheduler from the
 * application context, so the handler keeps no scheduler state between calls.
 */
package channel

import alarm.AlarmScheduler
import alerte.pollen.App
import app.alerts.AlertManager
import app.logging.Logger
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.launch
import java.util.Calendar

/**
 * Serves alarm methods on "alerte.pollen/channel-alarm". Argument checks reply immediately, and
 * the real work runs on Dispatchers.IO while the reply is sent from the main thread, where the
 * channel takes it.
 */
class AlarmChannelHandler(
    val contextProvider: ContextProvider
) : MethodChannelHandler() {

    /**
     * Must list exactly the names handled in onMethodCall, because the inherited supportsMethod
     * checks names against this list.
     */
    private val methodNames = listOf(
        "addFirstMorningReportForCity",
        "scheduleNextAlert",
        "cancelAlert",
        "cancelAllAlarms"
    )

    override fun methodNames(): List<String> {
        return methodNames
    }

    override fun channelName(): String {
        return "alerte.pollen/channel-alarm"
    }

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        when (call.method) {
            "addFirstMorningReportForCity" -> {
                val cityId = call.argument<String>("cityId")
                addFirstMorningReport(cityId, result)
            }
            "cancelAlert" -> {
                val alertId = call.argument<String>("alertId")
                cancelAlert(alertId, result)
            }
            "cancelAllAlarms" -> {
                cancelAllAlarms(result)
            }
            "scheduleNextAlert" -> {
                scheduleNextAlert(result)
            }
            else -> {result.notImplemented()}
        }
    }

    /**
     * Replies with the emitted value on success and with error code 1000 on failure; a missing
     * cityId is rejected before any coroutine starts.
     */
    fun addFirstMorningReport(cityId: String?, result: MethodChannel.Result) {
        if (cityId == null) {
            result.error(
                "INVALID_ARGUMENT", "cityId is required", null
            )
        } else {
            // flowOn moves only the upstream AlertManager work to IO, while collect stays in this
            // Main scope.
            CoroutineScope(Dispatchers.Main).launch {
                val alertManager = AlertManager()
                alertManager
                    .addFirstMorningReportForCity(cityId)
                    .flowOn(Dispatchers.IO)
                    .collect { it ->
                        if (it.isSuccess()) {
                            result.success(it.value())
                        } else if (it.isFailure()) {
                            result.error(
                                "1000", "error addFirstMorningReportForCity", null
                            )
                        }
                    }
            }
        }
    }

    /**
     * The id arrives as a string and is parsed with toInt, so it must be a decimal integer such as
     * "42".
     */
    fun cancelAlert(alertId: String?, result: MethodChannel.Result) {
        Logger.log("=====> cancelAlert alertId=$alertId")
        if (alertId == null) {
            result.error(
                "INVALID_ARGUMENT", "alertId is required", null
            )
        } else {
            CoroutineScope(Dispatchers.Main).launch {
                // The work runs only when App.getContext() returns a context, and the scheduler
                // then gets the application context, which is not tied to an activity.
                App.getContext()?.applicationContext?.let { context ->
                    val alertManager = AlertManager()
                    alertManager
                        .findAlertById(alertId.toInt())
                        .flowOn(Dispatchers.IO)
                        .collect { alert ->
                            if (alert != null) {
                                // The Boolean from cancelAlarm is not used, so the reply is true
                                // whenever the alert exists, even if no alarm was registered for
                                // it.
                                AlarmScheduler(context)
                                    .cancelAlarm(alert)
                                result.success(true)
                            } else {
                                result.error(
                                    "1000", "error cancelAlert", null
                                )
                            }
                        }
                }
            }
        }
    }

    /**
     * Leaves the whole cancellation to AlertManager, which receives a scheduler to call, and
     * replies true for each item the flow emits.
     */
    fun cancelAllAlarms(result: MethodChannel.Result) {
        CoroutineScope(Dispatchers.Main).launch {
            App.getContext()?.applicationContext?.let { context ->
                val alertManager = AlertManager()
                alertManager.cancelAllAlarms(AlarmScheduler(context)).flowOn(Dispatchers.IO).collect {
                    result.success(true)
                }
            }
        }
    }

    fun scheduleNextAlert(result: MethodChannel.Result) {
        CoroutineScope(Dispatchers.Main).launch {
            App.getContext()?.applicationContext?.let { context ->
                val alertManager = AlertManager()
                val alertScheduler = AlarmScheduler(context)
                // The current time is read once when the call arrives and passed down, so
                // AlertManager finds the next alert relative to that instant.
                val now = Calendar.getInstance()
                alertManager.scheduleNextAlert(alertScheduler, now)
                    .flowOn(Dispatchers.IO)
                    .collect {
                        if (it.isSuccess()) {
                            // Success sends the flow's value back to Dart; any result that is not
                            // a success becomes error 1000.
                            result.success(it.value())
                        } else {
                            result.error(
                                "1000", "error scheduleNextAlert", null
                            )
                        }
                    }
            }
        }
    }
}
