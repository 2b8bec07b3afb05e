/*
 * Use case that fetches a city's forecast by id from the city repository and passes the Context
 * along.
 */
package alerte.pollen.domain.interactor

import alerte.pollen.domain.entities.CityForecast
import alerte.pollen.domain.interactor.usecase.SingleUseCase
import alerte.pollen.domain.repository.CityRepositoryContract

import android.content.Context

import io.reactivex.Single

class GetCityForecastInteractor(val context: Context, val cityRepository: CityRepositoryContract) : SingleUseCase<CityForecast>() {

    private var cityId: String? = null

    override fun buildUseCase(): Single<CityForecast> {
        // setCityId accepts null, but the id must be non-null by build time, or cityId!! throws
        // NullPointerException.
        return cityRepository.getCityForecast(
            context,
            cityId!!
        )
    }

    fun setCityId(cityId: String?): GetCityForecastInteractor {
        this.cityId = cityId
        return this
    }
}
