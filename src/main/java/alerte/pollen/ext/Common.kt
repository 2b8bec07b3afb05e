package alerte.pollen.ext

import android.content.Context
import android.content.res.Resources
import android.util.TypedValue
import androidx.annotation.AttrRes
import androidx.annotation.ColorInt
import androidx.annotation.ColorRes
import androidx.core.content.ContextCompat

/**
 * Divides by the system display density and truncates, so 3 at density 2.0 gives 1, not 2.
 */
fun Int.toDp(): Int {
    return ((this / Resources.getSystem().displayMetrics.density).toInt())
}

fun Int.toPix(): Int {
    return ((this * Resources.getSystem().displayMetrics.density).toInt())
}

@ColorInt
fun Context?.getColorTheme(@AttrRes attrColor: Int, @ColorRes fallbackColor: Int): Int {
    // A null context returns 0, a fully transparent colour, not the fallback.
    if (this == null) {
        return 0
    }
    // The fallback is looked up first, so an invalid fallback id throws even when the attribute
    // resolves.
    val fallbackColorValue = ContextCompat.getColor(this, fallbackColor)
    if (this.theme == null) return fallbackColorValue
    val typedValue = TypedValue()
    if (this.theme.resolveAttribute(attrColor, typedValue, true)) {
        return if (typedValue.resourceId != 0) {
            // We found it, however it might be theme dependant so we need to resolve
            // to a value based on the current theme
            ContextCompat.getColor(this, typedValue.resourceId)
            // We found a value that was not a resourceId, therefore it is a standard
            // value so we can use it directly
        } else typedValue.data
    }
    return fallbackColorValue
}

/**
 * Null gives "TAG"; otherwise the class's simple name, cut to its first 8 characters.
 */
fun Any?.tag(): String {
    return if (this == null) {
        "TAG"
    } else this::class.java.simpleName.take(8)
}
