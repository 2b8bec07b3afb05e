/*
 * Base for presenters that observe a lifecycle: ON_CREATE calls create(), and ON_DESTROY disposes
 * every collected subscription and then calls destroy(). Subclasses override these two hooks and
 * register disposables through addSubscription.
 */
package alerte.pollen.common

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.OnLifecycleEvent
import io.reactivex.disposables.Disposable

abstract class BasePresenter : LifecycleObserver{

    var disposables = mutableListOf<Disposable>()

    @OnLifecycleEvent(Lifecycle.Event.ON_CREATE)
    fun onCreate() {
        create()
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
    fun onDestroy() {
        // Subscriptions are disposed before the destroy hook, so subclass cleanup runs with no
        // stream still live.
        unsubscribe()
        destroy()
    }

    fun addSubscription(d: Disposable) {
        disposables.add(d)
    }

    fun unsubscribe() {
        disposables.forEach {
            if (!it.isDisposed) {
                it.dispose()
            }
        }
        disposables.clear()
    }

    open fun create() {}
    open fun destroy() {}
}
