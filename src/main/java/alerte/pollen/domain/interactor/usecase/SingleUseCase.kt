/*
 * Base class for one-shot use cases: a subclass builds a Single, and callers either pick a
 * scheduler preset through the toSingle variants or call execute. execute uses the io, main and
 * new-thread preset and keeps the subscription in the inherited disposable so that unsubscribe can
 * cancel it.
 */
package alerte.pollen.domain.interactor.usecase

import io.reactivex.Scheduler
import io.reactivex.Single
import io.reactivex.SingleObserver
import io.reactivex.SingleSource
import io.reactivex.SingleTransformer
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

abstract class SingleUseCase<T : Any> : UseCase() {

    abstract fun buildUseCase(): Single<T>

    /**
     * Forwards success or error to the caller and returns the handle that onSubscribe stored
     * during subscribe; each call replaces that handle.
     */
    fun execute(observer: SingleObserver<T>): Disposable {
        toSingle()
            .subscribe(object : SingleObserver<T> {
                override fun onSubscribe(d: Disposable) {
                    disposable = d
                }

                override fun onSuccess(t: T) {
                    observer.onSuccess(t)
                }

                override fun onError(e: Throwable) {
                    observer.onError(e)
                }
            })
        return disposable
    }

    /**
     * Subscribes and disposes on Schedulers.single(), one shared thread, so use cases built with
     * this preset run one after another, not in parallel.
     */
    fun toSingleReuseSameThread(): Single<T> {
        return toSingle(sameBackgroundThread, mainThread, sameBackgroundThread)
    }

    fun toSingle(): Single<T> {
        return toSingle(backgroundThread, mainThread, Schedulers.newThread())
    }

    /**
     * Subscription also happens on the main thread, so any blocking work inside the Single runs
     * there.
     */
    fun toSingleOnUiThread(): Single<T> {
        return toSingle(mainThread, mainThread, mainThread)
    }

    fun toSingle(
        executeOn: Scheduler,
        observeOn: Scheduler,
        unsubscribeOn: Scheduler
    ): Single<T> {
        // buildUseCase is called at assembly time, so subclass inputs must be set before any
        // toSingle call.
        return buildUseCase().compose(applySchedulers(executeOn, observeOn, unsubscribeOn))
    }

    protected fun applySchedulers(
        executeOn: Scheduler,
        observeOn: Scheduler,
        unsubscribeOn: Scheduler
    ): SingleTransformer<T, T> {
        return object : SingleTransformer<T, T> {
            override fun apply(upstream: Single<T>): SingleSource<T> {
                return upstream.subscribeOn(executeOn)
                    .observeOn(observeOn)
                    .unsubscribeOn(unsubscribeOn)
            }
        }
    }
}
