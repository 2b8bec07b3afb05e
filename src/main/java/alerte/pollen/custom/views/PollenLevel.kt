/*
 * Draws a bar over a grey track, filled to the level's share of ten. The fill colour is chosen
 * when the level is set.
 */
package alerte.pollen.custom.views

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View

/**
 * A bar filled to a pollen level on the 0–10 scale, green when low, orange when average, red when
 * high.
 */
class PollenLevel(context: Context, attrs: AttributeSet?) : View(context, attrs) {

    var level = 0
        private set

    private val track = Paint().apply { color = Color.LTGRAY }
    private val fill = Paint()

    fun setLevel(level: Int) {
        // Out-of-range input is clamped, so 12 becomes 10 and -1 becomes 0. Levels 0–2 get the
        // first colour, 3–5 the second and 6–10 the third.
        this.level = level.coerceIn(0, 10)
        fill.color = when {
            this.level < 3 -> Color.rgb(76, 175, 80)
            this.level < 6 -> Color.rgb(255, 152, 0)
            else -> Color.rgb(229, 57, 53)
        }
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        canvas.drawRect(0f, 0f, width.toFloat(), height.toFloat(), track)
        // Example: a width of 200 at level 7 fills 140 pixels.
        canvas.drawRect(0f, 0f, width * level / 10f, height.toFloat(), fill)
    }
}
