/*
 * Keeps the user and the city list for widget configuration in two state flows, both null until
 * first loaded. When auto-fetch is on, creating the view model launches fetchUser; each user the
 * repository emits is stored if non-null and then triggers fetchCities, whose outcome becomes the
 * city list. getCityFlow is separate: it returns a forecast flow from a new ForecastCache and
 * touches neither flow. Both fetches run in viewModelScope.
 */
package app.widget

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.alerts.CityRepository
import app.alerts.ForecastCache
import app.alerts.UserRepository
import app.pollen.City
import app.pollen.CityForecast
import app.pollen.PollenName
import app.pollen.User
import app.result.Outcome
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import app.logging.Logger

class ConfigureWidgetViewModel(
    // When true, the user is fetched on creation and the city list after each collected user
    val isAutoFetch: Boolean = true,
) : ViewModel() {
    /**
     * Null means no fetch has finished yet; an empty list means the fetch succeeded with nothing
     * or failed.
     */
    val cities = MutableStateFlow<List<City>?>(null)
    val user = MutableStateFlow<User?>(null)

    init {
        Logger.log("=====> ConfigureWidgetViewModel init hash=${hashCode()} isAutoFetch=${this.isAutoFetch}")
        if (this.isAutoFetch) {
            fetchUser()
        }
    }

    val userSensitivePollens: List<PollenName>
        get() {
            Logger.log("=====> getUserSensitivePollens  hash=${hashCode()}")
            // Reads the current user flow value, so it is empty until a non-null user has been
            // collected.
            return userState?.userSensitivePollens ?: emptyList()
        }

    val userState: User?
        get() {
            return user.value
        }

    private class UserResultHandler(
        val scope: CoroutineScope,
        private val viewModel: ConfigureWidgetViewModel,
    ) : FlowCollector<User?> {
        override suspend fun emit(value: User?) {
            handleUser(value)
        }

        private suspend fun handleUser(user: User?) {
            Logger.log("=====> fetchUser hash=${scope.hashCode()} collect user=$user")
            user?.let {
                // A null emission does not clear a user stored earlier.
                viewModel.user.value = it
            }
            if (viewModel.isAutoFetch) {
                // Runs after every emission, null included, so a user flow that emits twice
                // launches two city fetches.
                viewModel.fetchCities()
            }
        }
    }

    fun fetchUser() {
        Logger.log("=====> fetchUser hash=${hashCode()}")
        viewModelScope.launch {
            // A new repository is built per call, and collection runs inside the launched
            // coroutine, which the handler logs as its scope.
            UserRepository().fetchUser().collect(
                UserResultHandler(this, this@ConfigureWidgetViewModel),
            )
        }
    }

    private class CitiesResultHandler(
        val scope: CoroutineScope,
        private val viewModel: ConfigureWidgetViewModel,
    ) : FlowCollector<Outcome<List<City>>> {
        override suspend fun emit(value: Outcome<List<City>>) {
            handleCities(value)
        }

        private suspend fun handleCities(it: Outcome<List<City>>) {
            Logger.log("=====> fetchCities hash=${scope.hashCode()} collect cities=$it")
            if (it.isSuccess) {
                // A success carrying a null value is stored as an empty list rather than left
                // null.
                viewModel.cities.value = it.value ?: emptyList()
            } else if (it.isFailure) {
                Logger.logError(it.error)
                Logger.log("=====> fetchCities error ")
                // Setting an empty list on failure moves cities out of its null state, making a
                // failed fetch look like an empty successful one.
                viewModel.cities.value = emptyList()
            }
        }
    }

    fun fetchCities() {
        Logger.log("=====> fetchCities hash=${hashCode()}")
        viewModelScope.launch {
            CityRepository().fetchCities().collect(
                CitiesResultHandler(this, this@ConfigureWidgetViewModel),
            )
        }
    }

    /**
     * Builds a new ForecastCache on each call and shares no state with the user or city flows.
     */
    fun getCityFlow(
        cityId: String,
        forceRefresh: Boolean = false,
    ): Flow<Outcome<CityForecast>> {
        // forceRefresh defaults to false, so a valid cached forecast is reused unless callers
        // force a refresh.
        return ForecastCache().fetchCityForecast(cityId, forceRefresh)
    }
}
