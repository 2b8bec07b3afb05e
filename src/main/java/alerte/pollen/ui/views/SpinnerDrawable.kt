/*
 * Draws a 270-degree arc that turns one full circle per second. While running, it keeps itself
 * animated by asking for a redraw after every frame.
 */
package alerte.pollen.ui.views

import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.PixelFormat
import android.graphics.RectF
import android.graphics.drawable.Animatable
import android.graphics.drawable.Drawable
import android.os.SystemClock

/**
 * A turning arc of the given colour and stroke width, drawn within the drawable's bounds.
 */
class SpinnerDrawable(color: Int, private val strokeWidth: Float) : Drawable(), Animatable {

    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        this.color = color
        this.strokeWidth = this@SpinnerDrawable.strokeWidth
        style = Paint.Style.STROKE
        strokeCap = Paint.Cap.ROUND
    }
    private var startTime = 0L
    private var running = false

    override fun draw(canvas: Canvas) {
        // Insetting by half the stroke keeps the stroke's outer edge inside the bounds.
        val inset = strokeWidth / 2
        val oval = RectF(bounds.left + inset, bounds.top + inset, bounds.right - inset, bounds.bottom - inset)
        // Elapsed time modulo one second, scaled to 360 degrees. Example: 250 ms and 1250 ms after
        // start both give 90.
        val angle = ((SystemClock.uptimeMillis() - startTime) % 1000L) * 360f / 1000f
        canvas.drawArc(oval, angle, 270f, false, paint)
        // After stop, the frame just drawn is the last, since nothing else asks for a redraw.
        if (running) invalidateSelf()
    }

    override fun start() {
        // Resetting the clock makes the arc start again from angle 0.
        startTime = SystemClock.uptimeMillis()
        running = true
        invalidateSelf()
    }

    override fun stop() {
        running = false
    }

    override fun isRunning() = running

    override fun setAlpha(alpha: Int) {
        paint.alpha = alpha
    }

    override fun setColorFilter(colorFilter: ColorFilter?) {
        paint.colorFilter = colorFilter
    }

    @Deprecated("Deprecated in Java")
    override fun getOpacity() = PixelFormat.TRANSLUCENT
}
