/*
 * Use case that asks the city repository for autocomplete matches of a search text within a
 * country and emits the results.
 */
package alerte.pollen.domain.interactor

import alerte.pollen.domain.entities.AutocompleteResult
import alerte.pollen.domain.entities.City
import alerte.pollen.domain.interactor.usecase.SingleUseCase
import alerte.pollen.domain.repository.CityRepositoryContract

import android.content.Context

import io.reactivex.Single

class AutocompleteCityInteractor(val context: Context?, val cityRepository: CityRepositoryContract) : SingleUseCase<AutocompleteResult<City>>() {

    var search: String = ""
    /**
     * Unless the caller changes them, search is empty and country is FR; both are read each time
     * buildUseCase runs.
     */
    var country: String = "FR"

    override fun buildUseCase(): Single<AutocompleteResult<City>> {
        return cityRepository.autocomplete(context, search, country)
    }
}
