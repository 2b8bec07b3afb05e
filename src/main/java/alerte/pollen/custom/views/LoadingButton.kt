package alerte.pollen.custom.views

import android.content.Context
import android.util.AttributeSet

import androidx.appcompat.widget.AppCompatButton

/**
 * A button that shows it is working: while loading it is disabled and its text reads "…".
 */
class LoadingButton(context: Context, attrs: AttributeSet?) : AppCompatButton(context, attrs) {

    var isLoading = false
        private set

    private var label: CharSequence = ""

    fun startProgress() {
        if (isLoading) return
        isLoading = true
        label = text
        text = "…"
        isEnabled = false
    }

    fun stopProgress() {
        if (!isLoading) return
        isLoading = false
        text = label
        isEnabled = true
    }
}
