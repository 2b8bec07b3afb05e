/*
 * On API level 19 or higher, suppress calls addSuppressed directly. Otherwise it falls back to the
 * reflective path in the base class.
 */
package app.suppression.android

import app.suppression.SuppressingHelper

abstract class AndroidSuppressingHelper : SuppressingHelper() {

    private val isSdkAtLeast19: Boolean
        get() = SdkIntHolder.sdkInt?.let { it >= 19 } ?: true

    override fun suppress(cause: Throwable, exception: Throwable) {
        if (isSdkAtLeast19) {
            cause.addSuppressed(exception)
        } else {
            super.suppress(cause, exception)
        }
    }

    object SdkIntHolder {
        /**
         * SDK_INT is read by reflection, so a missing class or field, or a non-positive value,
         * yields null instead of an error.
         */
        val sdkInt: Int? = try {
            Class.forName("android.os.Build\$VERSION")
                .getField("SDK_INT")
                .get(null)
                ?.let { it as? Int }
                ?.takeIf { it > 0 }
        } catch (ignored: Throwable) {
            null
        }
    }
}
