/*
 * Base class for Observable use cases: a subclass supplies buildUseCaseObservable, toObservable
 * subscribes it on the io scheduler and delivers on the Android main thread, and execute forwards
 * every signal to the caller's Observer.
 */
package alerte.pollen.domain.interactor.usecase

import io.reactivex.Observable
import io.reactivex.ObservableSource
import io.reactivex.ObservableTransformer
import io.reactivex.Observer
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

abstract class ObservableUseCase<T : Any> : UseCase() {

    abstract fun buildUseCaseObservable(): Observable<T>

    /**
     * Wraps the caller's Observer only to capture the Disposable in the shared field; a second
     * execute replaces the first handle, so unsubscribe then reaches only the newest subscription.
     */
    fun execute(observer: Observer<T>): Disposable {
        toObservable()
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
        return disposable
    }

    fun toObservable(): Observable<T> {
        // Each call builds a fresh source, so the subclass's build method runs again every time.
        return buildUseCaseObservable().compose<T>(applySchedulers())
    }

    protected fun applySchedulers(): ObservableTransformer<T, T> {
        return object : ObservableTransformer<T, T> {
            override fun apply(upstream: Observable<T>): ObservableSource<T> {
                // unsubscribeOn moves upstream cancellation onto a new thread, away from the main
                // thread.
                return upstream.subscribeOn(backgroundThread)
                        .observeOn(mainThread)
                        .unsubscribeOn(Schedulers.newThread())
            }
        }
    }
}
