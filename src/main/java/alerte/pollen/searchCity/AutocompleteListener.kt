package alerte.pollen.searchCity

import alerte.pollen.data.repository.CityRepository
import alerte.pollen.domain.entities.AutocompleteResult
import alerte.pollen.domain.entities.City
import alerte.pollen.domain.interactor.AutocompleteCityInteractor

import android.content.Context

import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LiveData

import io.reactivex.Observable
import io.reactivex.SingleObserver
import io.reactivex.disposables.Disposable
import io.reactivex.functions.BiFunction
import io.reactivex.subjects.PublishSubject

import timber.log.Timber

/**
 * Cette classe permet de faire la recherche des villes en fonction de son pays, on se basera sur 2 parametres de recherches: la recherche de la ville et son pays.
 *
 */
class AutocompleteListener (var context: Context?): LiveData<AutocompleteResult<City>>() {
    /**
     * PublishSubject keeps no past values, so a search or country pushed before onActive
     * subscribes is never seen.
     */
    val search: PublishSubject<String> = PublishSubject.create()
    val country: PublishSubject<String> = PublishSubject.create()

    /**
     * The query subscription made by the first onActive. It lasts as long as the listener, so a
     * later onActive makes no second one.
     */
    private var subscription: Disposable? = null


    override fun onActive() {
        Timber.d("====> onActive")
        super.onActive()
        if (subscription != null) return

        val autocompleteCityInteractor = AutocompleteCityInteractor(context, CityRepository)
        // combineLatest waits until both search and country have emitted once; afterwards a change
        // to either reruns the query with the latest of both.
        subscription = Observable.combineLatest(
            search,
            country,
            BiFunction { searchTerm: String, countryCode: String ->
                Timber.d("====> combineLatest search=$search country=$country")
                autocompleteCityInteractor.unsubscribe()
                // The search is set before execute, so a newer emission overwrites it and older
                // results fail the check in onSuccess.
                autocompleteCityInteractor.search = searchTerm
                autocompleteCityInteractor.country = countryCode
                autocompleteCityInteractor.execute(object : SingleObserver<AutocompleteResult<City>> {
                    override fun onSuccess(values: AutocompleteResult<City>) {
                        // La section ci-dessous permet de vérifier si le resultat correspond bien à la dernière recherche.
                        // Elle évitera d'afficher des résultats qui ne correspondent pas à la recherche en cours de saisie.
                        if (autocompleteCityInteractor.search.equals(values.search, ignoreCase = true)){
                            setValue(values)
                        }
                    }

                    override fun onSubscribe(d: Disposable) {

                    }

                    override fun onError(e: Throwable) {
                        Timber.d("====> Observable onError ")
                        e.printStackTrace()
                        // After an error observers receive null, so they must handle a null value.
                        setValue(null)
                    }
                })
                // The combined value is discarded; the query runs as a side effect of the
                // combiner.
                true
            }).subscribe()

    }


    override fun onInactive() {
        Timber.d("====> onInactive")
        // Cleared here; the interactor made by the first onActive keeps its own context.
        context = null
        super.onInactive()

    }

    override fun removeObservers(owner: LifecycleOwner) {
        Timber.d("====> removeObservers")
        super.removeObservers(owner)
        context = null
    }

}
