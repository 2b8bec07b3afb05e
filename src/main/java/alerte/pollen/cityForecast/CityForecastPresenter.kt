/*
 * Loads the forecast of each user city and publishes the results on citiesForecastStream, a
 * ReplaySubject, so late subscribers such as fragments and the share action still receive every
 * forecast of the current round. On ON_CREATE, create() sends a user with no cities to the search
 * screen; for any other user it starts fetching and then calls view.init(). Each city's load emits
 * once, with the forecast on success and a placeholder on error, and the fragments' counting
 * relies on that.
 */
package alerte.pollen.cityForecast

import alerte.pollen.UserManager
import alerte.pollen.common.BasePresenter
import alerte.pollen.common.Navigator
import alerte.pollen.data.repository.CityRepository
import alerte.pollen.domain.entities.City
import alerte.pollen.domain.entities.CityForecast
import alerte.pollen.domain.entities.User
import alerte.pollen.domain.entities.emptyCityForecast
import alerte.pollen.domain.interactor.GetCityForecastInteractor
import io.reactivex.SingleObserver
import io.reactivex.disposables.Disposable
import io.reactivex.subjects.ReplaySubject
import timber.log.Timber

class CityForecastPresenter(val view: CityForecastActivity) : BasePresenter() {

    var citiesForecastStream : ReplaySubject<CityForecast> = ReplaySubject.create()



    override fun create() {
        addSubscription(
            UserManager.getUser().subscribe { user ->
                if(user.cities.isEmpty()) {
                    Navigator.navigateToSearchCity(view)
                }else{
                    fetchCitiesForecasts(user)
                    view.init()
                }
            }
        )
    }

    fun fetchCitiesForecasts(user: User?) {
        Timber.d("=======> fetchCitiesForecasts ")
        if(user==null) return
        if(user.cities.isEmpty()) return

        // A fresh subject keeps a previous round from replaying. Subscribers of the old subject
        // receive nothing more, so they must subscribe again.
        citiesForecastStream = ReplaySubject.create()
        view.nbCityForecastToLoad = (user.cities.size)
        user.cities.forEach { city ->
            loadCityForecast(city)
        }
    }

    fun loadCityForecast(city: City) {
        Timber.d("=======> loadCityForecast ${city.name}")
        GetCityForecastInteractor(view, CityRepository).setCityId(city.id).execute(object :
            SingleObserver<CityForecast> {
            override fun onSubscribe(d: Disposable) {
                addSubscription(d)
            }

            override fun onSuccess(t: CityForecast) {
                Timber.d("=======> onSuccess ${t.cityName}")
                citiesForecastStream.onNext(t)
            }

            override fun onError(e: Throwable) {
                e.printStackTrace()
                Timber.d("=======> loadCityForecast ${city.name} emptyCityForecast")
                // The placeholder keeps per-city counting in step so subscribers still reach their
                // totals.
                citiesForecastStream.onNext(emptyCityForecast(city.id))
            }
        })
    }
}
