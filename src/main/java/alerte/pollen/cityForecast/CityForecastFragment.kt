/*
 * One page of the city pager: it shows a single city's first forecast day, with the pollen index
 * and gauge, weather, wind, icon, risk text, and the list of pollens above zero. onResume picks
 * the city from the VIEWPAGER_POSITION argument and subscribes to the activity presenter's
 * citiesForecastStream. Each emission is checked against the city id, and a valid match goes to
 * init, which fills the views and calls the activity's onCityForecastLoaded. When every expected
 * emission has gone by without a match, the miss is reported to Crashlytics and matching is
 * retried by name; failing that, a not-found panel is shown. onPause drops the subscriptions.
 */
package alerte.pollen.cityForecast

import android.os.Bundle
import timber.log.Timber
import alerte.pollen.R
import alerte.pollen.UserManager
import alerte.pollen.common.BaseActivity
import alerte.pollen.common.BaseFragment
import alerte.pollen.common.showInfoDialog
import alerte.pollen.common.Navigator
import alerte.pollen.domain.entities.City
import alerte.pollen.domain.entities.CityForecast
import alerte.pollen.domain.entities.isValid
import alerte.pollen.domain.entities.DayForecast
import alerte.pollen.domain.enums.Pollen
import alerte.pollen.ext.getColorTheme
import alerte.pollen.settings.PREF_DISPLAY_WEATHER
import alerte.pollen.utils.DateUtil.formatDateHuman
import alerte.pollen.utils.DateUtil.getDayOfWeek
import alerte.pollen.utils.PollenUtil.getForecastMaxPollen
import alerte.pollen.utils.PollenUtil.getRisk
import alerte.pollen.utils.PollenUtil.getUserSensitivesPollen
import alerte.pollen.utils.PollenUtil.localizedName
import alerte.pollen.utils.getPref
import alerte.pollen.utils.TimeUtil.isMorning
import alerte.pollen.utils.TrackingUtil.trackCityForecastNotFound
import alerte.pollen.utils.TrackingUtil.trackViewPollenDetail
import android.graphics.PorterDuff
import android.graphics.drawable.Drawable
import android.os.Build
import android.view.LayoutInflater
import android.view.View
import android.view.View.GONE
import android.view.View.INVISIBLE
import android.view.View.VISIBLE
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.core.graphics.drawable.DrawableCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.firebase.crashlytics.FirebaseCrashlytics
import java.text.ParseException
import kotlin.math.max

val TAG_CityForecastFragment: String = "CityForecastFragment"
val VIEWPAGER_POSITION:String = "view_pager_position_extra"

/**
 * The pager position is the only state passed in; the pager adapter reads it back in getItem to
 * decide whether to reuse a fragment.
 */
fun newCityForecastFragmentInstance(position: Int): CityForecastFragment {

    Timber.d("======> newCityForecastFragmentInstance position $position ")

    val fragment = CityForecastFragment()
    val args = Bundle()
    args.putInt(VIEWPAGER_POSITION,position)
    fragment.arguments = args
    return fragment
}

class CityForecastFragment : BaseFragment<CityForecastActivity>(), CityForecastView, PollenTypeClickListener {

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        super.onCreateView(inflater, container, savedInstanceState)
        return inflater.inflate(R.layout.frag_city_forecast, null)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

    }

    override fun onResume() {
        super.onResume()
        // max(0, …) keeps out negative values, and missing arguments give 0. A position past the
        // list falls back to the first city: position 3 with 2 cities uses cities[0].
        var position = max(0, arguments?.getInt(VIEWPAGER_POSITION) ?: 0)

        // If user has a city, subscribe for weather forecast
        UserManager.user?.cities?.let { cities ->
            if (cities.isNotEmpty()) {
                if (cities.size >= position + 1) {
                    updateCityForecastSubscription(cities[position])
                } else {
                    updateCityForecastSubscription(cities[0])
                }
            }
        }
        displayWeatherData()
    }

    override fun onPause() {
        super.onPause()
        unsubscribe()
    }

    /**
     * The weather block turns INVISIBLE, keeping its space, when the setting is off; with no
     * stored setting it is shown.
     */
    private fun displayWeatherData() {
        context?.let {
            if (it.getPref().getBoolean(PREF_DISPLAY_WEATHER, true)) {
                requireView().findViewById<LinearLayout>(R.id.weatherData).visibility =
                    VISIBLE
            } else {
                requireView().findViewById<LinearLayout>(R.id.weatherData).visibility =
                    INVISIBLE
            }
        }
    }

    /** update UI with `CityForecast` data*/
    fun init(cityForecast: CityForecast) {
        Timber.d("=====> init cityName = ${cityForecast.cityName} position = ${arguments?.getInt(VIEWPAGER_POSITION)}")
        hideForecastNotFound()
        // The first key of the forecast map is shown as today. An empty forecast shows the
        // not-found panel and only hides the loader, without counting down the activity's counter.
        if (!cityForecast.forecast.isEmpty()) {
            val firstDate: String = cityForecast.forecast.keys.first()
            showTodayForecast(cityForecast.forecast[firstDate])
            Timber.d("=====> cityForecast.updated = ${cityForecast.updated}")
            requireView().findViewById<TextView>(R.id.tvForecastUpdated).text =
                String.format(getString(R.string.updated_at), formatDateHuman(cityForecast.updated))
            (activity as CityForecastActivity).onCityForecastLoaded()

        } else {
            showForecastNotFound(cityForecast.cityId)
            (activity as CityForecastActivity).hideProgress()
        }
    }

    /** Update the forecast when user city is not found, using the city name.
     * It is used when there is an issue with a displayed city using the id
     * */
    fun retryUpdateCityForecastByName(city: City) {
        // Same counting as updateCityForecastSubscription, but it compares trimmed city names. It
        // runs only after id matching has gone through nbUserCities emissions. Because the stream
        // is a ReplaySubject, this new subscription receives every earlier emission again.
        Timber.d("=====> retryUpdateCityForecastByName viewPager position=${arguments?.getInt(VIEWPAGER_POSITION)}")

        var nbCitiesTested = 0
        val nbUserCities = UserManager.user?.cities?.size ?: 0
        var cityForecastFound = false

        getMyActivity().presenter?.citiesForecastStream.apply {
            addSubscription(this?.subscribe {
                val position = arguments?.getInt(VIEWPAGER_POSITION) ?: 0
                nbCitiesTested++
                Timber.d("====> nbCitiesTested=$nbCitiesTested nbUserCities=$nbUserCities it.cityName=${it.cityName} city.name=${city.name}")
                if (it.cityName.trim() != city.name.trim()) {
                    Timber.d(
                        "=====> cityName DOES NOT CORRESPOND cityName = ${it.cityName} cityName = ${city.name} " +
                                "nbCitiesTested=$nbCitiesTested"
                    )
                    // With 3 cities, the third non-matching emission with no match so far shows
                    // not-found. It still calls onCityForecastLoaded so the activity's counter can
                    // reach zero.
                    if (!cityForecastFound && nbCitiesTested >= nbUserCities) {
                        showForecastNotFound("city.id=${city.id} (${city.name}) not found")
                        (activity as CityForecastActivity).onCityForecastLoaded()
                    }
                } else {
                    cityForecastFound = true
                    // Pages whose index is past the current city list ignore the match.
                    if (position < (UserManager.user?.cities?.size ?: 0)) {
                        if (!it.isValid()) {
                            showForecastNotFound(it.cityId)
                            (activity as CityForecastActivity).onCityForecastLoaded()
                        } else {
                            hideForecastNotFound()
                            // init runs only while the fragment is attached and visible.
                            if (isAdded && isVisible) {
                                init(it)
                            }
                        }
                    } else {
                        Timber.d("====> position is greater than the number of cities of the user, exit")
                    }
                }
            })
        }
    }

    /** Update individual city forecast subscription */
    fun updateCityForecastSubscription(city: City?) {
        // Called from onResume and from the pager adapter after a refetch. Each call adds one more
        // subscription to disposables, and all of them are disposed together in onPause or
        // onDestroy.
        Timber.d("=====> updateCityForecastSubscription ${arguments?.getInt(VIEWPAGER_POSITION)}")
        hideForecastNotFound()

        var nbCitiesTested = 0
        val nbUserCities = UserManager.user?.cities?.size ?: 0
        var citiesList = ""
        var cityForecastFound = false

        getMyActivity().presenter?.citiesForecastStream.let { citiesForecast ->
            addSubscription(citiesForecast?.subscribe {
                val position = arguments?.getInt(VIEWPAGER_POSITION) ?: 0

                // Every emitted id is gathered here for the Crashlytics log.
                citiesList += "${it.cityId},"
                nbCitiesTested++
                val cityId = city?.id?.trim()
                if (it.cityId != cityId) {
                    Timber.d("====> ")
                    Timber.d(
                        "=====> cityId DOES NOT CORRESPOND cityName = ${it.cityName} cityName = ${city?.name} " +
                                "CityForecast.cityId =${it.cityId} user.city.id=${city?.id} nbCitiesTested=$nbCitiesTested"
                    )
                    // 2 cities with emissions X and Y, neither matching: after Y, nbCitiesTested
                    // is 2 ≥ 2, so the miss is reported and the lookup retried by name. A null
                    // city skips the retry and shows not-found at once.
                    if (!cityForecastFound && nbCitiesTested >= nbUserCities) {
                        if (city != null) {
                            // Report the missing city, then retry the lookup by name
                            FirebaseCrashlytics.getInstance().log("city.id=${city.id} (${city.name}) not found in ($citiesList)")
                            FirebaseCrashlytics.getInstance()
                                .recordException(Throwable("City forecast not found for city.id=${city.id} (${city.name})"))

                            retryUpdateCityForecastByName(city)
                        } else {
                            showForecastNotFound("city.id=${city?.id} (${city?.name ?: null}) not found in ($citiesList)")
                            (activity as CityForecastActivity).onCityForecastLoaded()
                        }
                    }
                } else {
                    cityForecastFound = true
                    Timber.d("=====> !!! cityId CORRESPOND !!! cityName = ${it.cityName} ")
                    if (position < (UserManager.user?.cities?.size ?: 0)) {
                        if (!it.isValid()) {
                            Timber.d("=====> forecast is NOT VALID forecast=${it}")
                            showForecastNotFound(it.cityId)
                            (activity as CityForecastActivity).onCityForecastLoaded()
                        } else {
                            hideForecastNotFound()
                            // The emitted id must also equal the id of the city now at this page's
                            // position, so a page that holds a different city after a list change
                            // shows no other city's data.
                            if (it.cityId == UserManager.user?.cities?.get(position)?.id && isAdded && isVisible) {
                                init(it)
                            }
                        }
                    }
                }
            })
        }
    }

    /**
     * The index is the highest level among the user's sensitive pollens, 0 when there is no day.
     * It is scaled by ten for the gauge and risk text: 7 shows "7/10", progress 70, and
     * getRisk(70). Temperature appears only when both morning and afternoon values are present,
     * and isMorning picks which one.
     */
    fun showTodayForecast(dayForecast: DayForecast?) {
        val pollens = getUserSensitivesPollen()
        Timber.d("====> showTodayForecast filterMySensitivePollens.size = ${pollens.size}")

        val max = dayForecast?.let { getForecastMaxPollen(it, pollens) }
        val indice = max?.second ?: 0

        requireView().findViewById<TextView>(R.id.indice).text = String.format("%d/10", indice)

        requireView().findViewById<ProgressBar>(R.id.progress).progress = indice * 10
        tintProgress()

        var showTemperature = false
        dayForecast?.let {
            it.temperatureMorning?.let { morningTemp ->
                if (morningTemp.isNotEmpty() && it.temperatureAfternoon?.isNotEmpty() == true) {
                    showTemperature = true
                }
            }
        }
        if (showTemperature) {
            requireView().findViewById<TextView>(R.id.temperature).visibility = VISIBLE
            requireView().findViewById<TextView>(R.id.temperature).text =
                String.format("%s°C", if (isMorning()) dayForecast?.temperatureMorning else dayForecast?.temperatureAfternoon)
        } else {
            requireView().findViewById<TextView>(R.id.temperature).visibility = INVISIBLE
        }

        requireView().findViewById<TextView>(R.id.weather).text = dayForecast?.description

        var showWindForce = false
        dayForecast?.let {
            it.windForce?.let { windForce ->
                if (windForce.isNotEmpty()) {
                    showWindForce = true
                }
            }
        }

        if (showWindForce) {
            requireView().findViewById<TextView>(R.id.windForce).visibility = VISIBLE
            requireView().findViewById<TextView>(R.id.windForce).text =
                dayForecast?.windForce
        } else {
            requireView().findViewById<TextView>(R.id.windForce).visibility = INVISIBLE
        }

        dayForecast?.let {
            it.icon?.let {
                getWeatherDrawable(it)?.let {
                    requireView().findViewById<ImageView>(R.id.weatherIcon).setImageDrawable(it)
                }
            }
        }

        requireView().findViewById<TextView>(R.id.description).text = getRisk(context, indice * 10)

        // An empty pollen map leaves the allergy list as it was.
        if (dayForecast != null && !dayForecast.pollens.isEmpty()) {
            showAllergies(dayForecast.pollens)
        }
        requireView().findViewById<TextView>(R.id.pollen_name).text = max?.first?.localizedName()
    }

    /**
     * Keeps only pollens with a level above zero. With none, the subtitle and separator are GONE
     * and the list is INVISIBLE. Otherwise a new AllergyAdapter is built on each call, with this
     * fragment as its click listener, and the subtitle is formatted from the kept count and a
     * fixed 19.
     */
    fun showAllergies(data: Map<Pollen, Int>) {
        var filteredPollens: MutableMap<Pollen, Int> = mutableMapOf()
        data.forEach { pollen ->
            if (pollen.value > 0) {
                filteredPollens[pollen.key] = pollen.value
            }
        }

        if (filteredPollens.isEmpty()) {
            requireView().findViewById<TextView>(R.id.subtitlePollen)?.visibility = GONE
            requireView().findViewById<View>(R.id.subtitlePollenSeparator)?.visibility = GONE
            requireView().findViewById<RecyclerView?>(R.id.allergies)?.visibility =
                INVISIBLE
        } else {
            requireView().findViewById<TextView>(R.id.subtitlePollen)?.visibility = VISIBLE
            requireView().findViewById<View>(R.id.subtitlePollenSeparator)?.visibility = VISIBLE
            requireView().findViewById<RecyclerView?>(R.id.allergies)?.visibility = VISIBLE
            val adapter =
                AllergyAdapter(
                    this,
                    filteredPollens
                )
            requireView().findViewById<RecyclerView>(R.id.allergies).adapter = adapter
            requireView().findViewById<RecyclerView>(R.id.allergies).layoutManager =
                LinearLayoutManager(
                    activity,
                    RecyclerView.VERTICAL,
                    false
                )

            requireView().findViewById<TextView>(R.id.subtitlePollen)?.let { subtitlePollen ->
                subtitlePollen.text =
                    String.format(
                        getString(R.string.nb_pollen),
                        filteredPollens.size,
                        19
                    )
            }
        }
    }

    /**
     * Tracking is skipped when the host is not a BaseActivity, and navigation happens either way.
     */
    override fun onPollenTypeClicked(pollenName: String) {
        (activity as? BaseActivity)?.let {
            it.mFirebaseAnalytics.trackViewPollenDetail(pollenName)
        }

        Navigator.navigateToPollenDescription(getMyActivity(), pollenName)
    }


    /**
     * Swaps the forecast container for the message and button. The button tracks the given cityId,
     * which some callers fill with a descriptive text, and then shows an info dialog.
     */
    fun showForecastNotFound(cityId: String) {
        Timber.d("====> showForecastNotFound")
        requireView().findViewById<TextView>(R.id.forecastNotFound).visibility = VISIBLE
        requireView().findViewById<Button>(R.id.ctaNotifyForecastNotFound).visibility = VISIBLE
        requireView().findViewById<ConstraintLayout>(R.id.forecastContainer).visibility = GONE
        requireView().findViewById<Button>(R.id.ctaNotifyForecastNotFound).setOnClickListener {
            (activity as? BaseActivity)?.let {
                it.mFirebaseAnalytics.trackCityForecastNotFound(cityId)
            }

            showInfoDialog(getMyActivity(), getString(R.string.will_investigate_issue), "Oops")
        }
    }

    /**
     * Reverses showForecastNotFound and removes the button's click listener.
     */
    fun hideForecastNotFound() {
        Timber.d("=====> hideForecastNotFound position=${arguments?.getInt(VIEWPAGER_POSITION)}")
        requireView().findViewById<TextView>(R.id.forecastNotFound).visibility = GONE
        requireView().findViewById<Button>(R.id.ctaNotifyForecastNotFound).visibility =
            GONE
        requireView().findViewById<ConstraintLayout>(R.id.forecastContainer).visibility =
            VISIBLE
        requireView().findViewById<Button>(R.id.ctaNotifyForecastNotFound)
            .setOnClickListener(null)
    }

    @Throws(ParseException::class)
    override fun getWeekDay(day: String): String {
        // The value from getDayOfWeek is shifted down by one to index R.array.weekdays, so 1
        // selects the first entry.
        val index = getDayOfWeek(day) - 1
        return resources.getStringArray(R.array.weekdays)[index].toString()
    }

    // Maps a weather icon code to its drawable, null when the code is unknown
    override fun getWeatherDrawable(iconType: Int?): Drawable? {
        Timber.d("=======> getWeatherDrawable")
        var id: Int? = null

        when (iconType) {
            null -> return null
            113 -> id = R.drawable.icon_113
            116 -> id = R.drawable.icon_116
            119 -> id = R.drawable.icon_119
            122 -> id = R.drawable.icon_122
            143 -> id = R.drawable.icon_143
            176 -> id = R.drawable.icon_176
            179 -> id = R.drawable.icon_179
            182 -> id = R.drawable.icon_182
            185 -> id = R.drawable.icon_185
            200 -> id = R.drawable.icon_200
            227 -> id = R.drawable.icon_227
            230 -> id = R.drawable.icon_230
            248 -> id = R.drawable.icon_248
            260 -> id = R.drawable.icon_260
            263 -> id = R.drawable.icon_263
            266 -> id = R.drawable.icon_266
            281 -> id = R.drawable.icon_281
            284 -> id = R.drawable.icon_284
            293 -> id = R.drawable.icon_293
            296 -> id = R.drawable.icon_296
            299 -> id = R.drawable.icon_299
            302 -> id = R.drawable.icon_302
            305 -> id = R.drawable.icon_305
            308 -> id = R.drawable.icon_308
            311 -> id = R.drawable.icon_311
            314 -> id = R.drawable.icon_314
            317 -> id = R.drawable.icon_317
            320 -> id = R.drawable.icon_320
            323 -> id = R.drawable.icon_323
            326 -> id = R.drawable.icon_326
            329 -> id = R.drawable.icon_329
            332 -> id = R.drawable.icon_332
            338 -> id = R.drawable.icon_338
            350 -> id = R.drawable.icon_350
            353 -> id = R.drawable.icon_353
            356 -> id = R.drawable.icon_356
            359 -> id = R.drawable.icon_359
            362 -> id = R.drawable.icon_362
            365 -> id = R.drawable.icon_365
            368 -> id = R.drawable.icon_368
            371 -> id = R.drawable.icon_371
            374 -> id = R.drawable.icon_374
            377 -> id = R.drawable.icon_377
            386 -> id = R.drawable.icon_386
            389 -> id = R.drawable.icon_389
            392 -> id = R.drawable.icon_392
            395 -> id = R.drawable.icon_395
            else -> {
            }
        }

        return if (id == null) null else resources.getDrawable(id)
    }


    /** Tint color of the progress */
    fun tintProgress() {
        // Below Lollipop the progress drawables are wrapped with DrawableCompat before tinting.
        // From Lollipop on, an SRC_IN color filter is used instead. In both cases the background
        // gets a fixed grey, and the foreground gets the theme's progress color, with the grey
        // passed as the second argument.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            var backgroundDrawable = DrawableCompat.wrap(
                requireView().findViewById<ProgressBar>(
                    R.id.progressBackground
                ).progressDrawable
            )
            var foregroundDrawable = DrawableCompat.wrap(
                requireView().findViewById<ProgressBar>(
                    R.id.progress
                ).progressDrawable
            )
            if (context != null) {
                DrawableCompat.setTint(
                    backgroundDrawable,
                    ContextCompat.getColor(context!!, R.color.colorMaterialBlueGrey100)
                )
                DrawableCompat.setTint(
                    foregroundDrawable,
                    context.getColorTheme(R.attr.themeColorProgress, R.color.colorMaterialBlueGrey100)
                )
            }
        } else {
            if (context != null) {
                val backgroundDrawable = requireView().findViewById<ProgressBar>(R.id.progressBackground).progressDrawable
                backgroundDrawable.setColorFilter(
                    ContextCompat.getColor(context!!, R.color.colorMaterialBlueGrey100), PorterDuff.Mode.SRC_IN
                )
                val foregroundDrawable = requireView().findViewById<ProgressBar>(R.id.progress).progressDrawable
                foregroundDrawable.setColorFilter(
                    context.getColorTheme(R.attr.themeColorProgress, R.color.colorMaterialBlueGrey100),
                    PorterDuff.Mode.SRC_IN
                )
            }
        }
    }
}
