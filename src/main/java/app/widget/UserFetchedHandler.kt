/*
 * Second step of the refresh-all chain: once a user arrives, it fetches cities and hands them to
 * CitiesFetchedHandler with that user's sensitive pollens. A null user ends the chain.
 */
package app.widget

import android.content.Context
import app.alerts.CityRepository
import app.log.Logger
import app.pollen.User
import kotlinx.coroutines.flow.FlowCollector

class UserFetchedHandler(private val widgets: List<Pair<Int, WidgetSize>>,
    private val context: Context) : FlowCollector<User?> {
    override suspend fun emit(value: User?) {
        Logger.debug("====> triggerUpdateAllWidgets USER FETCHED")
        if (value != null) {
            val userSensitivePollens = value.userSensitivePollens
            val cityRepository = CityRepository()
            val citiesFetched = cityRepository.fetchCities()

            citiesFetched.collect(CitiesFetchedHandler(widgets, context, userSensitivePollens))
        }
    }
}
