/*
 * Base for fragments hosted by an activity of type T. It casts the host to T, collects Rx
 * disposables that are disposed in onDestroy (subclasses may call unsubscribe earlier), and
 * forwards toasts and snackbars to the host BaseActivity.
 */
package alerte.pollen.common

import androidx.fragment.app.Fragment
import io.reactivex.disposables.Disposable

abstract class BaseFragment<T : BaseActivity> : Fragment() {

    fun getMyActivity(): T {
        return activity as T
    }

    var disposables = mutableListOf<Disposable>()

    fun addSubscription(d: Disposable?) {
        if (d == null) return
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

    override fun onDestroy() {
        super.onDestroy()

        unsubscribe()
    }

    fun showToast(message: String) {
        getMyActivity().showToast(message)
    }

    fun showToast(message: Int) {
        getMyActivity().showToast(getString(message))
    }

    fun displaySnackBar(message: Int) {
        getMyActivity().showSnackbar(getString(message))
    }
    fun displaySnackBar(message: String) {
        getMyActivity().showSnackbar(message)
    }

}
