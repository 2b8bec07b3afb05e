/*
 * Exercises the interactors and repositories without screens. It covers the forecast fetch and
 * mapping, city autocomplete with its network check, the user's city list with primary choice and
 * removal, and alert storage, including concurrent saves. Each use case is set up through its
 * setters and run with blockingGet or test(), so every assertion sees a finished result. Alert
 * results come wrapped with isSuccess and data.
 */
package alerte.pollen.data

import alerte.pollen.AppTest
import alerte.pollen.UserManager
import alerte.pollen.data.repository.AlertRepository
import alerte.pollen.data.repository.CityRepository
import alerte.pollen.domain.entities.Alert
import alerte.pollen.domain.entities.City
import alerte.pollen.domain.entities.isValid
import alerte.pollen.domain.exceptions.InternetConnectivityException
import alerte.pollen.domain.interactor.AutocompleteCityInteractor
import alerte.pollen.domain.interactor.GetCityForecastInteractor
import alerte.pollen.domain.interactor.alerts.AddOrUpdateAlertInteractor
import alerte.pollen.domain.interactor.alerts.DeleteAlertInteractor
import alerte.pollen.domain.interactor.alerts.FindAlertInteractor
import alerte.pollen.domain.interactor.alerts.FindAllAlertsInteractor

import android.content.Context
import android.net.ConnectivityManager

import io.reactivex.Single
import io.reactivex.schedulers.Schedulers

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

class DataLayerTest : AppTest() {

    private val context: Context = RuntimeEnvironment.getApplication()
    private val paris = City("101", "Paris", "75001", "48.85", "2.35", "FR")
    private val lyon = City("102", "Lyon", "69001", "45.76", "4.83", "FR")

    @Test
    fun forecastIsFetchedAndMappedForFourDifferentDays() {
        val forecast = GetCityForecastInteractor(context, CityRepository).setCityId("101").buildUseCase().blockingGet()
        assertTrue(forecast.isValid())
        assertEquals("Paris", forecast.cityName)
        assertEquals(4, forecast.forecast.size)
        // toSet keeps only distinct values under equals, so a size of 4 means no two days map to
        // the same forecast.
        assertEquals(4, forecast.forecast.values.toSet().size)
    }

    @Test
    fun autocompleteFindsCitiesOfTheCountryAndAnEmptySearchMakesNoCall() {
        val interactor = AutocompleteCityInteractor(context, CityRepository)
        interactor.search = "ly"
        // Before country is set, "ly" finds Lyon alone; after switching to BE, "li" finds Liège.
        assertEquals(listOf("Lyon"), interactor.buildUseCase().blockingGet().results.map { it.name })
        interactor.country = "BE"
        interactor.search = "li"
        assertEquals(listOf("Liège"), interactor.buildUseCase().blockingGet().results.map { it.name })

        // With no active network, an empty search still returns an empty result, so it is answered
        // before connectivity is checked. A real search fails with InternetConnectivityException
        // as an error, not as an empty list.
        shadowOf(context.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(null)
        interactor.search = ""
        assertTrue(interactor.buildUseCase().blockingGet().results.isEmpty())
        interactor.search = "ly"
        assertTrue(interactor.buildUseCase().test().errors().single() is InternetConnectivityException)
    }

    @Test
    fun citiesAreAddedMadePrimaryAndRemovedWithTheirAlerts() {
        UserManager.addCity(paris).await()
        // Cities keep the order they were added in, and choosePrimaryCity moves the chosen one to
        // the front.
        assertEquals(listOf("101", "102"), UserManager.addCity(lyon).await().cities.map { it.id })
        assertEquals(listOf("102", "101"), UserManager.choosePrimaryCity(lyon).await().cities.map { it.id })

        AddOrUpdateAlertInteractor(AlertRepository).setAlert(alert(lyon)).buildUseCase().blockingGet()
        AddOrUpdateAlertInteractor(AlertRepository).setAlert(alert(paris)).buildUseCase().blockingGet()
        // Removing Lyon also deletes its alert, while Paris's alert stays.
        assertEquals(listOf("101"), UserManager.removeCity(lyon).await().cities.map { it.id })
        assertEquals(listOf("101"), allAlerts().map { it.city.id })

        // Clearing the in-memory user makes getUser load it again, and it must give back the
        // stored city list.
        UserManager.user = null
        assertEquals(listOf("101"), UserManager.getUser().await().cities.map { it.id })
    }

    @Test
    fun alertsAreAddedFoundUpdatedAndDeleted() {
        val saved = AddOrUpdateAlertInteractor(AlertRepository).setAlert(alert(paris)).buildUseCase().blockingGet().data!!
        // The first alert saved in an empty store gets id 1.
        assertEquals(1, saved.id)
        assertEquals(listOf("chene"), FindAlertInteractor(AlertRepository).setAlertId(1).buildUseCase().blockingGet().data!!.pollens)

        // Saving the same object again with a new thresold updates it, and the list still holds a
        // single alert.
        saved.thresold = 7
        AddOrUpdateAlertInteractor(AlertRepository).setAlert(saved).buildUseCase().blockingGet()
        assertEquals(listOf(7), allAlerts().map { it.thresold })

        assertTrue(DeleteAlertInteractor(AlertRepository).setAlertId(1).buildUseCase().blockingGet().isSuccess)
        // Looking up a deleted id reports failure through isSuccess.
        assertFalse(FindAlertInteractor(AlertRepository).setAlertId(1).buildUseCase().blockingGet().isSuccess)
        assertTrue(allAlerts().isEmpty())

        AddOrUpdateAlertInteractor(AlertRepository).setAlert(alert(paris)).buildUseCase().blockingGet()
        AddOrUpdateAlertInteractor(AlertRepository).setAlert(alert(paris)).buildUseCase().blockingGet()
        // deleteAllAlertsForCity returns how many alerts it removed, here the two just saved.
        assertEquals(2, AlertRepository.deleteAllAlertsForCity("101").blockingGet().data)
    }

    @Test
    fun alertsSavedOnSeveralThreadsAtOnceAreAllKept() {
        // Eight saves with ids 1 to 8, each subscribed on its own new thread, so they run at the
        // same time once merged.
        val saves = (1..8).map { n ->
            AddOrUpdateAlertInteractor(AlertRepository).setAlert(alert(paris).apply { id = n }).buildUseCase()
                .subscribeOn(Schedulers.newThread())
        }
        assertTrue(Single.merge(saves).toList().blockingGet().all { it.isSuccess })
        // All eight are kept and listed in id order.
        assertEquals((1..8).toList(), allAlerts().map { it.id })
    }

    private fun allAlerts() = FindAllAlertsInteractor(AlertRepository).buildUseCase().blockingGet().data!!

    /**
     * Each call gives a fresh alert that tests can change: chene, day 1, thresold 3.
     */
    private fun alert(city: City) = Alert().apply {
        this.city = city
        pollens.add("chene")
        days.add(1)
        thresold = 3
    }
}
