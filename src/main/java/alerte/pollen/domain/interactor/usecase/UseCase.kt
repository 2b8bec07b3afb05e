package alerte.pollen.domain.interactor.usecase

import io.reactivex.Scheduler
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.disposables.Disposables
import io.reactivex.schedulers.Schedulers

/**
 * Executes business logic in its execute method and keep posting updates to the result passed.
 * <p>
 * By default it will execute on a background thread
 * And return results to the main thread
 *
 * This class DOES NOT dispose automatically.
 */
abstract class UseCase {

    /**
     * Starts empty so unsubscribe works before any execute. Each execute overwrites it, so only
     * the latest subscription can be cancelled.
     */
    var disposable: Disposable = Disposables.empty()

    fun unsubscribe() {
        if (!disposable.isDisposed) {
            disposable.dispose()
        }
    }

    /**
     * Re-read on each access, but single() always returns the same shared one-thread scheduler.
     */
    protected val sameBackgroundThread: Scheduler
        get() = Schedulers.single()

    protected val backgroundThread: Scheduler
        get() = Schedulers.io()

    protected val mainThread: Scheduler
        get() = AndroidSchedulers.mainThread()
}
