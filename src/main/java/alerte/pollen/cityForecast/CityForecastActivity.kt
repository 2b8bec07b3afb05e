/*
 * Main forecast screen: a ViewPager with one CityForecastFragment per user city, a navigation
 * drawer, an add-city button, pull-to-refresh and sharing. onCreate registers a
 * CityForecastPresenter as a lifecycle observer, and its create() starts fetching forecasts and
 * then calls init(), which builds the pager. Forecasts arrive on the presenter's
 * citiesForecastStream; fragments subscribe to it and call onCityForecastLoaded, which counts
 * nbCityForecastToLoad down and hides the loader at zero. User updates from
 * UserManager.updatedUser go to onUserCitiesChanged, which either refetches in place or rebuilds
 * the pager.
 */
package alerte.pollen.cityForecast

import alerte.pollen.App
import alerte.pollen.InAppMessageManager
import alerte.pollen.R
import alerte.pollen.UserManager
import alerte.pollen.billing.BillingViewModel
import alerte.pollen.common.BaseActivity
import alerte.pollen.common.inviteToRateApp
import alerte.pollen.common.showInfoDialog
import alerte.pollen.common.Navigator
import alerte.pollen.ui.views.LoadingCircularProgress
import alerte.pollen.data.utils.getDeviceInfo
import alerte.pollen.domain.entities.City
import alerte.pollen.domain.entities.User
import alerte.pollen.locateMyCity.PREF_NB_APP_STARTUP
import alerte.pollen.searchCity.SEARCH_CITY_EXTRA
import alerte.pollen.utils.composeEmail
import alerte.pollen.utils.getFirstInstallTime
import alerte.pollen.utils.getPref
import alerte.pollen.utils.PollenUtil.getForecastMaxPollen
import alerte.pollen.utils.PollenUtil.getUserSensitivesPollen
import alerte.pollen.utils.TrackingUtil.PAGE_CITY_FORECAST
import alerte.pollen.utils.TrackingUtil.trackCityAdded
import alerte.pollen.utils.TrackingUtil.trackClickNavigationToAlerts
import alerte.pollen.utils.TrackingUtil.trackClickNavigationToCities
import alerte.pollen.utils.TrackingUtil.trackClickNavigationToFAQ
import alerte.pollen.utils.TrackingUtil.trackClickNavigationToPrivacyPolicy
import alerte.pollen.utils.TrackingUtil.trackClickNavigationToSettings
import alerte.pollen.utils.TrackingUtil.trackClickNavigationToShop
import alerte.pollen.utils.TrackingUtil.trackClickNavigationToWidgets
import alerte.pollen.utils.TrackingUtil.trackClickShareApp
import alerte.pollen.utils.TrackingUtil.trackClickShareForecast
import alerte.pollen.utils.TrackingUtil.trackClickSignalIssue
import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import androidx.appcompat.app.ActionBarDrawerToggle
import androidx.appcompat.widget.Toolbar
import androidx.drawerlayout.widget.DrawerLayout
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter
import androidx.lifecycle.ViewModelProviders
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import androidx.viewpager.widget.PagerAdapter
import androidx.viewpager.widget.ViewPager
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.android.material.navigation.NavigationView
import io.reactivex.SingleObserver
import io.reactivex.disposables.Disposable
import java.util.Calendar
import java.util.Date
import me.relex.circleindicator.CircleIndicator
import timber.log.Timber

const val INTENT_KEY_FORECAST_CITY_ID = "INTENT_KEY_FORECAST_CITY_ID"
const val PREF_IS_APP_RATED = "PREF_IS_APP_RATED"

val TAG_CityForecastActivity : String = "CityForecastActivity"
val TAG_CityForecastPagerAdapter: String = "CityForecastPagerAdapter"

class CityForecastActivity : BaseActivity(), NavigationView.OnNavigationItemSelectedListener {
    /**
     * Forecasts still awaited before the loader is hidden. It is set by the presenter's
     * fetchCitiesForecasts, onUserCitiesChanged and onCityAdded, and onCityForecastLoaded lowers
     * it without going below zero.
     */
    var nbCityForecastToLoad = 0

    override fun getLayoutId(): Int = R.layout.act_city_forecast

    /**
     * Id of the user's first city as of the last initViewPager or onUserCitiesChanged. Each user
     * update compares it with the new first city to detect a change of default city.
     */
    var defaultCityId: String? = null


    var viewPagerAdapter: CityForecastPagerAdapter? = null

    lateinit var billingVM: BillingViewModel
    var presenter: CityForecastPresenter? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setUpActionBarToggle()
        setUpNavigationView()

        // As a lifecycle observer the presenter gets create() on ON_CREATE and has its
        // subscriptions disposed on ON_DESTROY, as BasePresenter arranges.
        presenter = CityForecastPresenter(this).also {
            lifecycle.addObserver(it)
        }
        billingVM  = ViewModelProviders.of(this).get(BillingViewModel::class.java)
        this.addSubscription(UserManager.updatedUser.subscribe({
            Timber.d("======> CityForecast updatedUser")
            var hasChangedDefaultCity = false
            // While defaultCityId is still null, before any pager was built, the flag stays false.
            // Inside apply, equals compares the stored id with the new first city's id: stored "A"
            // and new cities [B, A] give true.
            defaultCityId?.apply {
                val city : City?  = it.cities.get(0)
                if(!equals(city?.id)){
                    hasChangedDefaultCity = true
                }
            }
            onUserCitiesChanged(hasChangedDefaultCity)
        }))
    }

    override fun onResume() {
        super.onResume()
        // getItemPosition returns POSITION_NONE, so this makes the pager recreate every page and
        // pick up city changes made while the screen was away.
        viewPagerAdapter?.notifyDataSetChanged()
    }


    /**
     * Called by the presenter once the first fetch has started. It builds the pager, wires the
     * add-city button, then shows at most one prompt: the rating invitation when the app is not
     * yet rated, otherwise a scheduled in-app message.
     */
    fun init() {
        initViewPager()

        findViewById<FloatingActionButton>(R.id.ctaAddCity).setOnClickListener {
            Navigator.navigateToSearchCity(this)
        }

        if(!getPref(this).getBoolean(PREF_IS_APP_RATED, false)) {
            val nbLaunch = getPref(this).getInt(PREF_NB_APP_STARTUP, 0)

            // The invitation is considered only on every 12th launch (12, 24, 36…).
            if(nbLaunch > 0 && nbLaunch%12  == 0) {
                getFirstInstallTime()?.let { firstInstallTime ->
                    val now = Calendar.getInstance().timeInMillis
                    // 30L keeps the product in Long: 2,592,000,000 ms, which exceeds Int's maximum
                    // of 2,147,483,647. When getFirstInstallTime gives null, no invitation is
                    // shown.
                    if ((now-firstInstallTime) >= 30L * 24 * 3600 * 1000) { //30 days
                        inviteToRateApp(this)
                    }
                }
            }
        } else if(InAppMessageManager.hasScheduledMessage()) {
            showInfoDialog(this, InAppMessageManager.getNextMessage(), "Information")
        }


    }

    /**
     * A city named "Lyon" with country "FR" gives "Lyon (FR)"; a blank country leaves just the
     * name.
     */
    private fun setPageTitle(city: City){
        val builder: StringBuilder = StringBuilder(city.name)
        if(!city.country.isBlank()){
            builder.append(" (" + city.country + ")")
        }
        this.title = builder.toString()
    }

    /**
     * Rebuilds the pager from scratch. It clears the old adapter first, then attaches a new
     * CityForecastPagerAdapter and wires the indicator, the page-title listener and
     * pull-to-refresh.
     */
    fun initViewPager() {
        Timber.d("=======> initViewPager")
        showProgress()
        UserManager.user?.cities?.get(0)?.let {
            setPageTitle(it)
            defaultCityId = it.id
        }
        findViewById<ViewPager>(R.id.viewpager).adapter = null
        viewPagerAdapter = CityForecastPagerAdapter(supportFragmentManager)
        // A limit of cities minus one keeps every city page alive: with 3 cities the limit is 2,
        // so all three stay in memory. With no user it is 0, which ViewPager raises to its minimum
        // of 1.
        findViewById<ViewPager>(R.id.viewpager).setOffscreenPageLimit((UserManager.user?.cities?.size ?: 1) -1)
        findViewById<ViewPager>(R.id.viewpager).adapter = viewPagerAdapter

        findViewById<ViewPager>(R.id.viewpager).addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrollStateChanged(state: Int) {
                // Pull-to-refresh is enabled only while the pager is idle, so a horizontal page
                // swipe does not also start a refresh.
                enableDisableSwipeRefresh(state == ViewPager.SCROLL_STATE_IDLE)
            }

            override fun onPageScrolled(
                position: Int,
                positionOffset: Float,
                positionOffsetPixels: Int
            ) {
            }

            override fun onPageSelected(position: Int) {
                UserManager.user?.cities?.get(position)?.let {
                    setPageTitle(it)
                }
            }
        })


        findViewById<CircleIndicator>(R.id.indicator).setViewPager(findViewById<ViewPager>(R.id.viewpager))

        // nbCities is captured here, and the refresh listener below uses this value, not a later
        // count.
        val nbCities = UserManager.user?.cities?.size ?: 0
        findViewById<CircleIndicator>(R.id.indicator).visibility = if(nbCities > 1) View.VISIBLE else View.INVISIBLE

        findViewById<SwipeRefreshLayout>(R.id.swipeContainer).setOnRefreshListener {
            // With no cities there is nothing to load, so the spinner is stopped at once.
            if(nbCities == 0) {
                findViewById<SwipeRefreshLayout>(R.id.swipeContainer).isRefreshing = false
                return@setOnRefreshListener
            }
            showProgress()

            // Emissions are counted from 1, so the nbCities-th emission hides the loader. With 3
            // cities, emissions 1 and 2 do nothing, the 3rd stops the spinner, and take(3) then
            // ends the subscription.
            var nbLoadedForecasts = 1

            // fetchCitiesForecasts replaces citiesForecastStream with a new subject, so the
            // fragments' resubscription and the take() below must follow it to reach the new
            // stream.
            presenter?.fetchCitiesForecasts(UserManager.user)
            viewPagerAdapter?.updateAllCityForecastSubscription()

            addSubscription(
                presenter?.citiesForecastStream?.take(nbCities.toLong())?.subscribe({ cityForecast ->
                    if(nbLoadedForecasts == nbCities) {
                        hideProgress()
                        findViewById<SwipeRefreshLayout>(R.id.swipeContainer).isRefreshing = false
                    }
                    nbLoadedForecasts++
                })
            )
        }
    }

    protected fun setUpNavigationView() {
        findViewById<NavigationView>(R.id.navigationView).setNavigationItemSelectedListener(this)
    }

    /**
     * The toggle links the drawer with the toolbar's drawer icon; syncState puts the icon in line
     * with the drawer's current open or closed state.
     */
    protected fun setUpActionBarToggle() {
        val toggle = ActionBarDrawerToggle(
            this,
            findViewById(R.id.drawerLayout),
            findViewById<Toolbar>(R.id.toolbar), R.string.open, R.string.close
        )
        findViewById<DrawerLayout>(R.id.drawerLayout).addDrawerListener(toggle)
        toggle.syncState()
    }

    /**
     * Every branch except the privacy policy one falls through to closing the drawers and
     * returning false, so the item is not shown as selected. The privacy policy branch returns
     * true at once and leaves the drawer as it is.
     */
    override fun onNavigationItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.menuOptionCities -> {
                Navigator.navigateToMyCities(this)
                mFirebaseAnalytics.trackClickNavigationToCities()
            }
            R.id.menuOptionShop -> {
                Navigator.navigateToShop(this)
                mFirebaseAnalytics.trackClickNavigationToShop(PAGE_CITY_FORECAST)
            }

            R.id.menuOptionPrivacyPolicy -> {
                startActivity(Intent(Intent.ACTION_VIEW,
                    Uri.parse("https://forecast-app.example/legal/legal_mention.html")))
                mFirebaseAnalytics.trackClickNavigationToPrivacyPolicy()
                return true
            }
            R.id.menuOptionNotification -> {
                Navigator.navigateToAlertList(this)
                mFirebaseAnalytics.trackClickNavigationToAlerts()
            }

            R.id.menuOptionSettings -> {
                Navigator.navigateToSettings(this)
                mFirebaseAnalytics.trackClickNavigationToSettings()
            }

            R.id.menuOptionHelp -> {
                Navigator.navigateToFaq(this)
                mFirebaseAnalytics.trackClickNavigationToFAQ()
            }

            R.id.menuOptionWidget -> {
                Navigator.navigateToForecastWidgets(this)
                mFirebaseAnalytics.trackClickNavigationToWidgets()
            }

            R.id.menuOptionShare -> {
                onClickShare()
                mFirebaseAnalytics.trackClickShareApp()
            }

            R.id.menuOptionContact -> {
                // The body carries a diagnostic block: country, city list, time, app version,
                // device info, purchase flags ("1" when bought, "2" otherwise, for alerts, widgets
                // and pack) and the device code. blockingGet waits on the calling thread until the
                // user is available.
                composeEmail(
                    addresses = arrayOf("help@forecast-app.example"),
                    subject = getString(R.string.email_help_subject),
                    text = "\n\n\n\n\n\n.===================================\n" +
                            "Country:${App.instance?.countryCode}\n" +
                            "Cities:${UserManager.getUser().blockingGet()?.cities?.joinToString(",")}\n"+
                            "Time:${Date().time}\n" +
                            "Version:${App.instance?.getAppVersion()}\n" +
                            "DeviceType:${getDeviceInfo()}\n"+
                            "o:a${if (billingVM.hasBoughtAlerts()) "1" else "2"}w${if (billingVM.hasBoughtWidgets()) "1" else "2"}p${if (!billingVM.hasBoughtPack()) "2" else "1"}\n"+
                            "Code:${App.deviceUniqueCode}\n"+
                            "===================================\n\n"
                    )

                mFirebaseAnalytics.trackClickSignalIssue()
            }
        }

        findViewById<DrawerLayout>(R.id.drawerLayout).closeDrawers()
        return false
    }

    /**
     * Called by fragments once per handled forecast. When the count reaches zero it hides the
     * loader and, a single time, moves to the city named by the intent extra. Removing the extra
     * keeps later loads from jumping again. When the id is not found, indexOfFirst gives -1, which
     * ViewPager clamps to page 0.
     */
    fun onCityForecastLoaded() {
        Timber.d("====> onCityForecastLoaded")
        if (this.nbCityForecastToLoad > 0){
            this.nbCityForecastToLoad -= 1
        }
        Timber.d("=======> onCityForecastLoaded " + this.nbCityForecastToLoad)
        if(this.nbCityForecastToLoad <= 0) {
            hideProgress()
            if(this.intent.hasExtra(INTENT_KEY_FORECAST_CITY_ID)){
                val cityId = this.intent.getStringExtra(INTENT_KEY_FORECAST_CITY_ID)
                val position = UserManager.user?.cities?.indexOfFirst { city ->
                    city.id.equals(cityId)
                } ?: 0

                findViewById<ViewPager>(R.id.viewpager).setCurrentItem(position)
                this.intent.removeExtra(INTENT_KEY_FORECAST_CITY_ID)
            }
        }
    }

    /**
     * A new default city keeps the current pager: it returns to page 0, refreshes the indicator
     * and pages, refetches every city and resubscribes the fragments. Any other change rebuilds
     * the pager through initViewPager. In both cases the counter is reset to the number of cities.
     */
    fun onUserCitiesChanged(hasChangedDefaultCity: Boolean){
        Timber.d("=======> onUserCitiesChanged hasChangedDefaultCity = "+hasChangedDefaultCity)
        UserManager.user?.cities?.get(0)?.let {
            setPageTitle(it)
            defaultCityId = it.id
        }
        nbCityForecastToLoad = UserManager.user?.cities?.size ?: 0
        if(hasChangedDefaultCity) {
            showProgress()
            findViewById<ViewPager>(R.id.viewpager).setCurrentItem(0)
            findViewById<CircleIndicator>(R.id.indicator).setViewPager(findViewById<ViewPager>(R.id.viewpager))
            viewPagerAdapter?.notifyDataSetChanged()
            // The indicator's observer is told directly so its dots match the new page count.
            findViewById<CircleIndicator>(R.id.indicator).dataSetObserver.onChanged()

            presenter?.fetchCitiesForecasts(UserManager.user)
            viewPagerAdapter?.updateAllCityForecastSubscription()
        } else {
            initViewPager()
        }
    }

    /**
     * Shares the first forecast day of the current page's city. citiesForecastStream replays past
     * emissions, so the share sheet opens at once when that forecast has already arrived, and
     * otherwise when it does.
     */
    private fun onClickShare() {
        val city_id = UserManager.user?.cities?.get(findViewById<ViewPager>(R.id.viewpager).currentItem)?.id ?: ""
        if(city_id.isEmpty()) return
        addSubscription(
            presenter?.citiesForecastStream?.subscribe({ cityForecast ->
                if(cityForecast.cityId == city_id) {
                    if (!cityForecast.forecast.keys.isNullOrEmpty()) {
                        val datetime = cityForecast.forecast.keys.first()
                        val forecast = cityForecast.forecast[datetime]

                        val userPollensToConsider = getUserSensitivesPollen()
                        val maxPollens = getForecastMaxPollen(forecast!!, userPollensToConsider)
                        val mostActivePollenName = maxPollens.first?.name ?: ""
                        val s_intensity = String.format("%d", maxPollens.second)

                        // With no pollen name found, a user with a sensitivity list gets the
                        // no-active-pollen text. A user without one gets a second search over all
                        // pollens, made with an empty list, which picks between the two texts.
                        val text = if (mostActivePollenName.isEmpty()) {
                            if(userPollensToConsider.isNotEmpty()) {
                                resources.getString(R.string.share_forecast_no_active_pollen_found_for_city, cityForecast.cityName)
                            } else {
                                val maxPollenWithoutUserPollens = getForecastMaxPollen(forecast, listOf())
                                if (maxPollenWithoutUserPollens.first != null) {
                                    resources.getString(R.string.share_forecast_with_active_pollen, mostActivePollenName, cityForecast.cityName, s_intensity)
                                } else {
                                    resources.getString(R.string.share_forecast_no_active_pollen_found_for_city, cityForecast.cityName)
                                }
                            }
                        } else {
                            resources.getString(R.string.share_forecast_with_active_pollen, mostActivePollenName, cityForecast.cityName, s_intensity)
                        }

                        val sendIntent = Intent().apply {
                            action = Intent.ACTION_SEND
                            putExtra(Intent.EXTRA_TEXT, text)
                            type = "text/plain"
                        }

                        startActivity(Intent.createChooser(sendIntent, resources.getText(R.string.send_to)))
                    }
                }
            })
        )
    }

    private fun enableDisableSwipeRefresh(enable: Boolean) {
        findViewById<SwipeRefreshLayout>(R.id.swipeContainer)?.let {
            it.isEnabled = enable
        }

    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.menu_home, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == R.id.menuOptionShare) {
            onClickShare()
            mFirebaseAnalytics.trackClickShareForecast()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        Timber.d("=======> onActivityResult")
        // Only an OK result from the city search screen is handled. Its parcelable City may be
        // null, and onCityAdded then shows an error.
        if (requestCode == Navigator.SEARCH_CITY_REQUEST) {
            if(resultCode == Activity.RESULT_OK) {
                onCityAdded(data?.getParcelableExtra(SEARCH_CITY_EXTRA))
            }
        }
    }

    /**
     * Before the add, the counter is set to the current size plus one for tracking. On success it
     * is reset to the real size, and only the new city's forecast is loaded into the existing
     * stream. The pages are then refreshed and the pager moves to the last page, index size - 1.
     */
    fun onCityAdded(city: City?) {
        Timber.d("=======> onCityAdded city = " + city)
        if (city == null) {
            showCityNotAdded()
        } else {
            nbCityForecastToLoad = (UserManager.user?.cities?.size ?: 0) + 1
            mFirebaseAnalytics.trackCityAdded(city.name, nbCityForecastToLoad)
            UserManager.addCity(city).subscribe(object : SingleObserver<User> {
                override fun onSubscribe(d: Disposable) {
                    this@CityForecastActivity.addSubscription(d)
                }

                override fun onSuccess(t: User) {
                    Timber.d("=======> onCityAdded onSuccess")
                    nbCityForecastToLoad = UserManager.user?.cities?.size ?: 0
                    showProgress()
                    presenter?.loadCityForecast(city)
                    viewPagerAdapter?.notifyDataSetChanged()
                    findViewById<ViewPager>(R.id.viewpager).setCurrentItem(t.cities.size-1)
                }

                override fun onError(e: Throwable) {
                    e.printStackTrace()
                }
            })
        }
    }

    fun showCityNotAdded() {
        showSnackbar(getString(R.string.error_city_not_added))
    }


    /**
     * The add-city button is hidden while the loader covers the screen; hideProgress brings it
     * back.
     */
    fun showProgress() {
        Timber.d("=======> showProgress")
        findViewById<View>(R.id.progressLoader).visibility = View.VISIBLE
        findViewById<LoadingCircularProgress>(R.id.loadingProgress).invalidate()
        findViewById<FloatingActionButton>(R.id.ctaAddCity).hide()
    }

    fun hideProgress() {
        Timber.d("=======> hideProgress")
        findViewById<View>(R.id.progressLoader).visibility = View.GONE
        findViewById<FloatingActionButton>(R.id.ctaAddCity).show()
    }


    /**
     * Serves one CityForecastFragment per city, with the count read live from UserManager. getItem
     * reuses a fragment already held by the fragment manager when its stored VIEWPAGER_POSITION
     * matches the asked position; otherwise it makes a new one.
     */
    class CityForecastPagerAdapter(val fm: FragmentManager) : FragmentStatePagerAdapter(fm) {

        override fun getItem(position: Int): Fragment {
            Timber.d("=======> pagerAdapter getItem getFragment position $position nbFragments ${fm.fragments.size}")
            // Position 2 with 3 held fragments: fragments[2] is returned when its argument is 2,
            // and a new instance is made when it is, say, 1.
            if(fm.fragments.size >= position+1){
                (fm.fragments[position] as CityForecastFragment).let { fragment ->
                    fragment.arguments?.let {
                        if(it.getInt(VIEWPAGER_POSITION, -1) == position ) return fragment
                    }
                }
            }

            val fragment = newCityForecastFragmentInstance(position)
            return fragment
        }

        override fun getCount(): Int {
            return UserManager.user?.cities?.size ?: 0
        }

        /**
         * Pairs each held fragment, in fragment-manager order, with the city at the same index and
         * makes it subscribe again. It has to run after fetchCitiesForecasts so the fragments
         * reach the new stream.
         */
        fun updateAllCityForecastSubscription() {
            var pos = 0
            fm.fragments.forEach { fragment ->
                (fragment as CityForecastFragment).let { cityForecastFragment ->
                    cityForecastFragment.updateCityForecastSubscription(UserManager.user?.cities?.get(pos))
                    pos++
                }
            }
        }

        override fun getItemPosition(`object`: Any): Int {
            // POSITION_NONE makes every notifyDataSetChanged destroy and recreate all pages, which
            // is how city list changes reach the pager.
            return PagerAdapter.POSITION_NONE
        }
    }

    override fun toString(): String {
        return TAG_CityForecastPagerAdapter
    }
}
