/*
 * Attaches a suppressed exception to a cause by reflection and supplies a default Random.
 * MethodCache looks up Throwable's addSuppressed and getSuppressed once. Where the runtime lacks a
 * method, it stays null and suppress does nothing.
 */
package app.suppression

import java.lang.reflect.Method
import kotlin.random.Random
import z4.b_2

abstract class SuppressingHelper {

    open fun suppress(cause: Throwable, exception: Throwable) {
        MethodCache.addSuppressedMethod?.invoke(cause, exception)
    }

    open fun defaultPlatformRandom(): Random = b_2()

    object MethodCache {
        val addSuppressedMethod: Method?
        val getSuppressedMethod: Method?

        init {
            val methods = Throwable::class.java.methods

            addSuppressedMethod = methods.find {
                it.name == "addSuppressed"
                        && it.parameterTypes.singleOrNull() == Throwable::class.java
            }
            getSuppressedMethod = methods.find { it.name == "getSuppressed" }
        }
    }
}
