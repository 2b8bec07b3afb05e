/*
 * Base for Flutter channel handlers: each subclass names its channel, lists the methods it serves
 * and answers calls for them.
 */
package channel

import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

abstract class MethodChannelHandler {

    fun supportsMethod(methodName: String): Boolean {
        return methodNames().contains(methodName)
    }

    abstract fun methodNames(): List<String>

    abstract fun channelName(): String

    abstract fun onMethodCall(call: MethodCall, result: MethodChannel.Result)
}
