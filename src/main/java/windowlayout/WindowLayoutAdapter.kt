/*
 * Wraps a WindowInfoTracker so callers can get window layout updates either as a Flow or through a
 * Consumer run on a chosen Executor. The flow always comes from the wrapped tracker, and
 * ConsumerAdapter connects it to the listener methods.
 */
package windowlayout

import adapter.ConsumerAdapter
import android.app.Activity
import androidx.core.util.Consumer
import androidx.window.layout.WindowInfoTracker
import androidx.window.layout.WindowLayoutInfo
import kotlinx.coroutines.flow.Flow
import java.util.concurrent.Executor

class WindowLayoutAdapter internal constructor(
    private val tracker: WindowInfoTracker,
    private val consumerAdapter: ConsumerAdapter
) : WindowInfoTracker {
    /**
     * Creates a new ConsumerAdapter for callers that have only a tracker.
     */
    @Suppress("UNUSED")
    constructor(tracker: WindowInfoTracker) : this(tracker, ConsumerAdapter())

    override fun windowLayoutInfo(activity: Activity): Flow<WindowLayoutInfo> {
        return tracker.windowLayoutInfo(activity)
    }

    fun addWindowLayoutInfoListener(
        activity: Activity,
        executor: Executor,
        consumer: Consumer<WindowLayoutInfo>
    ) {
        consumerAdapter.addConsumer(
            executor,
            consumer,
            tracker.windowLayoutInfo(activity)
        )
    }

    fun removeWindowLayoutInfoListener(consumer: Consumer<WindowLayoutInfo>) {
        consumerAdapter.removeConsumer(consumer)
    }
}
