/*
 * A custom view that draws a white SpinnerDrawable over a fixed background drawable. Each onDraw
 * in PROGRESS state calls drawSpinner. The first call only sizes and starts the spinner and
 * attaches a callback. That callback turns the drawable's invalidation requests into view redraws,
 * which draw the running spinner.
 */
package alerte.pollen.ui.views

import alerte.pollen.R
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.view.View
import androidx.core.content.ContextCompat

class LoadingCircularProgress(
    context: Context,
    attr: AttributeSet?
) : View(context, attr) {
    private val backgroundDrawable = ContextCompat.getDrawable(getContext(), R.drawable.progress_circular_background)
    private var spinner = SpinnerDrawable(Color.WHITE, 10f)
    /**
     * Starts as PROGRESS, so the spinner is handled from the very first onDraw.
     */
    private var state = ProgressState.PROGRESS

    init {
        applyBackground(context)
    }

    fun drawSpinner(canvas: Canvas) {
        // The setup branch does not draw, so nothing appears on that first frame until the
        // callback invalidates the view.
        if (spinner.isRunning) {
            spinner.draw(canvas)
        } else {
            // horizontal margin that centers a square of the view's height
            val diff = width - height
            // horizontal spinner bounds
            val spinnerLeft = diff / 2
            // For a 200 by 100 view, diff is 100, left is 50 and right is 150, giving a centered
            // 100 by 100 square.
            val spinnerRight = width - spinnerLeft
            // vertical spinner bounds (full height)
            val spinnerTop = 0
            val spinnerBottom = height

            val startTime = System.currentTimeMillis()

            spinner.setBounds(spinnerLeft, spinnerTop, spinnerRight, spinnerBottom)
            spinner.callback = ProgressCallback(startTime, this)
            spinner.start()
        }
    }

    fun applyBackground(context: Context) {
        background = backgroundDrawable
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        if (state == ProgressState.PROGRESS) {
            drawSpinner(canvas)
        }
    }

    private class ProgressCallback(private val startTime: Long, private val view: LoadingCircularProgress) : Drawable.Callback {
        /**
         * Requests arriving within 128 ms of the captured start time are dropped.
         */
        override fun invalidateDrawable(who: Drawable) {
            // redraw the view only once 128 ms have passed since the animation started
            if (System.currentTimeMillis() < startTime + 128) {
                // do nothing
            } else {
                view.invalidate()
            }
        }

        /**
         * Scheduled runnables are ignored, so any work the drawable posts this way never runs.
         */
        override fun scheduleDrawable(who: Drawable, what: Runnable, `when`: Long) {
            // do nothing
        }

        override fun unscheduleDrawable(who: Drawable, what: Runnable) {
            // do nothing
        }
    }

    private enum class ProgressState {
        PROGRESS,
        IDLE
    }
}
