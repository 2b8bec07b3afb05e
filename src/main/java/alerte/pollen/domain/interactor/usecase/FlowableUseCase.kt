/*
 * Base class for streaming use cases: a subclass builds a Flowable, toFlowable subscribes it on
 * the io scheduler and delivers on the Android main thread, and execute forwards every signal to a
 * plain Observer.
 */
package alerte.pollen.domain.interactor.usecase

import io.reactivex.Flowable
import io.reactivex.FlowableTransformer
import io.reactivex.Observer
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import org.reactivestreams.Publisher

abstract class FlowableUseCase<T : Any> : UseCase() {

    abstract fun buildUseCase(): Flowable<T>

    /**
     * Converting to an Observable lets a plain Observer be used, but backpressure is dropped; each
     * call overwrites disposable, so unsubscribe reaches only the latest execution.
     */
    fun execute(observer: Observer<T>): Disposable {
        toFlowable()
            .toObservable()
            .subscribe(object : Observer<T> {
                override fun onSubscribe(d: Disposable) {
                    disposable = d
                }

                override fun onComplete() {
                    observer.onComplete()
                }

                override fun onError(e: Throwable) {
                    observer.onError(e)
                }

                override fun onNext(t: T) {
                    observer.onNext(t)
                }
            })
        // onSubscribe runs during subscribe, so disposable is already set when it is returned
        // here.
        return disposable
    }

    fun toFlowable(): Flowable<T> {
        return buildUseCase().compose(applySchedulers())
    }

    protected fun applySchedulers(): FlowableTransformer<T, T> {
        return object : FlowableTransformer<T, T> {
            override fun apply(upstream: Flowable<T>): Publisher<T> {
                // Disposal runs on a new thread rather than on the main thread that receives
                // results.
                return upstream.subscribeOn(backgroundThread)
                    .observeOn(mainThread)
                    .unsubscribeOn(Schedulers.newThread())
            }
        }
    }
}
