/*
 * Drives CityForecastActivity, which has one ViewPager page per city of the user. Each page shows
 * the highest sensitive pollen, the weather and the pollen list, or a not-found message. The tests
 * also cover pull to refresh, cities added or chosen on other screens reaching the open pager,
 * sharing, the drawer's destinations, the rating invite, in-app messages and the pollen detail
 * screen. Cities are added through UserManager before open, since the pages follow the user's
 * cities in the order they were added.
 */
package alerte.pollen.cityForecast

import alerte.pollen.App
import alerte.pollen.AppTest
import alerte.pollen.InAppMessageManager
import alerte.pollen.R
import alerte.pollen.SKU_WIDGETS
import alerte.pollen.UserManager
import alerte.pollen.alerts.AlertListActivity
import alerte.pollen.common.isRatingDialogShown
import alerte.pollen.domain.entities.City
import alerte.pollen.faq.FaqActivity
import alerte.pollen.locateMyCity.PREF_NB_APP_STARTUP
import alerte.pollen.myCities.MyCitiesActivity
import alerte.pollen.myCities.pick
import alerte.pollen.pollenDescription.EXTRA_POLLEN_NAME
import alerte.pollen.pollenDescription.PollenDescriptionActivity
import alerte.pollen.searchCity.SearchCityActivity
import alerte.pollen.searchCity.SearchCityAdapter
import alerte.pollen.settings.PREF_DISPLAY_WEATHER
import alerte.pollen.settings.PREF_SENSITIVES_POLLEN_VALUES
import alerte.pollen.settings.SettingsActivity
import alerte.pollen.shop.ShopActivity
import alerte.pollen.utils.setPref
import alerte.pollen.widget.ForecastWidgetsActivity

import android.app.Activity
import android.content.Intent
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import androidx.viewpager.widget.ViewPager

import com.google.android.material.navigation.NavigationView

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

class CityForecastTest : AppTest() {

    private val paris = City(id = "101", name = "Paris", country = "FR")
    private val lyon = City(id = "102", name = "Lyon", country = "FR")

    /**
     * Waits for each addCity to emit before the next one, so the cities keep this order and page i
     * is the i-th city.
     */
    private fun userWith(vararg cities: City) = cities.forEach { c ->
        UserManager.addCity(c).test().also { waitFor { it.valueCount() == 1 } }
    }

    /**
     * The loader going GONE marks the end of the first load; reading pages before that would find
     * empty views.
     */
    private fun open(intent: Intent = Intent()) =
        Robolectric.buildActivity(CityForecastActivity::class.java, intent).setup().get().also { a ->
            waitFor { a.findViewById<View>(R.id.progressLoader).visibility == View.GONE }
        }

    /**
     * The page is found by the position stored in its fragment's arguments, not by its place in
     * the fragment list; requireView throws if that fragment's view does not exist yet.
     */
    private fun CityForecastActivity.page(i: Int) =
        supportFragmentManager.fragments.first { it.arguments?.getInt(VIEWPAGER_POSITION) == i }.requireView()

    /** The share waits for the page's forecast on the stream, which a refetch may still be filling. */
    private fun CityForecastActivity.nextStarted(): Intent {
        waitFor { shadowOf(this).peekNextStartedActivity() != null }
        return shadowOf(this).nextStartedActivity
    }

    private fun View.text(id: Int) = findViewById<TextView>(id).text.toString()

    private fun dialogText() = ShadowDialog.getLatestDialog()?.findViewById<TextView>(android.R.id.message)?.text?.toString()

    /**
     * A row's holder stays null until the RecyclerView has bound it, so the click waits for it.
     */
    private fun RecyclerView.clickRow(position: Int) {
        waitFor { findViewHolderForAdapterPosition(position) != null }
        findViewHolderForAdapterPosition(position)!!.itemView.performClick()
    }

    @Test
    fun eachCityHasItsPageWithItsForecastOrItsMessageAndTheIntentCityIsShown() {
        App.instance!!.setPref { it.putString(PREF_SENSITIVES_POLLEN_VALUES, "chene,bouleau") }
        // Nowhere (999) is the third city and gives page 2 its not-found state.
        userWith(paris, lyon, City(id = "999", name = "Nowhere", country = "FR"))
        val a = open(Intent().putExtra(INTENT_KEY_FORECAST_CITY_ID, "102"))
        // Paris was added first, so Lyon, named by the intent, is item 1.
        assertEquals(1, a.findViewById<ViewPager>(R.id.viewpager).currentItem)
        // The title is the city name followed by its country code in parentheses.
        assertEquals("Lyon (FR)", a.title)
        assertEquals(View.VISIBLE, a.findViewById<View>(R.id.indicator).visibility)
        val page = a.page(0)
        // Paris today: bouleau 4 is the highest of the sensitive pollens; five pollens are active.
        assertEquals("4/10", page.text(R.id.indice))
        // The bar shows the level out of 10 as a percentage: 4/10 gives 40.
        assertEquals(40, page.findViewById<ProgressBar>(R.id.progress).progress)
        assertEquals(a.getString(R.string.risk_average), page.text(R.id.description))
        assertEquals("Bouleau", page.text(R.id.pollen_name))
        assertEquals(View.VISIBLE, page.findViewById<View>(R.id.weatherData).visibility)
        assertTrue(page.text(R.id.tvForecastUpdated).startsWith("Mis à jour"))
        assertEquals(5, page.findViewById<RecyclerView>(R.id.allergies).adapter!!.itemCount)
        val none = a.page(2)
        assertEquals(View.GONE, none.findViewById<View>(R.id.forecastContainer).visibility)
        // Reporting the missing forecast answers with a dialog and does not leave the screen.
        none.findViewById<View>(R.id.ctaNotifyForecastNotFound).performClick()
        assertEquals(a.getString(R.string.will_investigate_issue), dialogText())
    }

    @Test
    fun pullToRefreshEndsItsSpinnerAndMyCitiesChangesStillReachThePager() {
        userWith(paris, lyon)
        val a = open()
        val swipe = a.findViewById<SwipeRefreshLayout>(R.id.swipeContainer)
        // The spinner is set first so the test can see the activity turn it off; calling onRefresh
        // through the private mListener stands in for a swipe gesture.
        swipe.isRefreshing = true
        (SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }
            .get(swipe) as SwipeRefreshLayout.OnRefreshListener).onRefresh()
        waitFor { !swipe.isRefreshing && a.findViewById<View>(R.id.progressLoader).visibility == View.GONE }
        // Choosing a city on MyCitiesActivity while the forecast screen is still open must update
        // that screen's title and first page.
        Robolectric.buildActivity(MyCitiesActivity::class.java).setup().get().pick(0, R.id.ctaChoose)
        waitFor { a.title == "Lyon (FR)" }
        waitFor { a.page(0).text(R.id.pollen_name) == "Graminées" }
    }

    @Test
    fun cityAddedThroughTheSearchScreenGetsItsPage() {
        // Without a purchase a second city would be sent to the shop, and widgets also unlock
        // unlimited cities.
        pay(SKU_WIDGETS)
        userWith(paris)
        val a = open()
        a.findViewById<View>(R.id.ctaAddCity).performClick()
        // The search screen is started for a result, which is handed back by hand below.
        val request = shadowOf(a).nextStartedActivityForResult
        val search = Robolectric.buildActivity(SearchCityActivity::class.java, request.intent).setup().get()
        search.findViewById<EditText>(R.id.search).setText("lyon")
        val results = search.findViewById<RecyclerView>(R.id.searchResults)
        // The search runs asynchronously, so typing alone does not fill the list at once.
        waitFor { (results.adapter as SearchCityAdapter).cities.firstOrNull()?.name == "Lyon" }
        results.clickRow(0)
        // Hands the search screen's result intent back to the request, as the platform does when
        // that screen finishes.
        shadowOf(a).receiveResult(request.intent, Activity.RESULT_OK, shadowOf(search).resultIntent)
        // The new city comes after Paris, so the pager moves to item 1.
        waitFor { a.findViewById<ViewPager>(R.id.viewpager).currentItem == 1 }
        assertEquals("Lyon (FR)", a.title)
        waitFor { a.page(1).text(R.id.pollen_name) == "Graminées" }
    }

    @Test
    fun shareSendsTheCurrentCityForecastFromToolbarAndDrawer() {
        userWith(paris, lyon)
        val a = open()
        // The share text is built from the current page's forecast: Paris, with its level shown as
        // (7/10).
        shadowOf(a).clickMenuItem(R.id.menuOptionShare)
        val chooser = a.nextStarted()
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val text = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getStringExtra(Intent.EXTRA_TEXT)!!
        assertTrue(text, text.contains("Paris") && text.contains("(7/10)"))
        // Moving to Lyon's page must change what the drawer's share sends.
        a.findViewById<ViewPager>(R.id.viewpager).currentItem = 1
        a.findViewById<NavigationView>(R.id.navigationView).menu.performIdentifierAction(R.id.menuOptionShare, 0)
        val lyonText = a.nextStarted().getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
            .getStringExtra(Intent.EXTRA_TEXT)!!
        assertTrue(lyonText, lyonText.contains("Lyon"))
    }

    @Test
    fun noSensitivePollenActiveAndWeatherOffGiveAZeroPageAndTheNoPollenShare() {
        // With only tilleul marked sensitive, the page falls back to 0/10 and the risk_zero text.
        App.instance!!.setPref { it.putString(PREF_SENSITIVES_POLLEN_VALUES, "tilleul").putBoolean(PREF_DISPLAY_WEATHER, false) }
        userWith(paris)
        val a = open()
        val page = a.page(0)
        assertEquals("0/10", page.text(R.id.indice))
        assertEquals(a.getString(R.string.risk_zero), page.text(R.id.description))
        // Turning weather off hides its block as INVISIBLE, which keeps its space, and not as
        // GONE.
        assertEquals(View.INVISIBLE, page.findViewById<View>(R.id.weatherData).visibility)
        shadowOf(a).clickMenuItem(R.id.menuOptionShare)
        // With no active pollen to report, the share sends a fixed sentence that names the city.
        assertEquals(a.getString(R.string.share_forecast_no_active_pollen_found_for_city, "Paris"),
            a.nextStarted().getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getStringExtra(Intent.EXTRA_TEXT))
    }

    @Test
    fun drawerItemsOpenWhatTheyName() {
        userWith(paris)
        val a = open()
        val menu = a.findViewById<NavigationView>(R.id.navigationView).menu
        // Hides the outer open: it triggers a drawer item and returns the intent that item
        // started.
        fun open(id: Int): Intent = menu.performIdentifierAction(id, 0).let { a.nextStarted() }
        mapOf(
            R.id.menuOptionCities to MyCitiesActivity::class.java, R.id.menuOptionShop to ShopActivity::class.java,
            R.id.menuOptionNotification to AlertListActivity::class.java, R.id.menuOptionSettings to SettingsActivity::class.java,
            R.id.menuOptionHelp to FaqActivity::class.java, R.id.menuOptionWidget to ForecastWidgetsActivity::class.java,
        ).forEach { (id, screen) -> assertEquals(screen.name, open(id).component!!.className) }
        assertEquals("https://forecast-app.example/legal/legal_mention.html", open(R.id.menuOptionPrivacyPolicy).dataString)
        assertEquals(Intent.ACTION_CHOOSER, open(R.id.menuOptionShare).action)
        // Contact builds a mail intent to a single address, and its body lists the user's cities
        // and device details.
        val mail = open(R.id.menuOptionContact)
        assertEquals(Intent.ACTION_SENDTO, mail.action)
        assertEquals("help@forecast-app.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)!!.single())
        val body = mail.getStringExtra(Intent.EXTRA_TEXT)!!
        assertTrue(body, body.contains("Cities:") && body.contains("api-level:35") && body.contains("o:a2w2p2"))
    }

    private fun launch(nb: Int, daysSinceInstall: Int, rated: Boolean = false) {
        // Reset so that an earlier launch in the same test does not stop the invite from showing
        // again.
        isRatingDialogShown = false
        val app = App.instance!!
        // 24L makes the product a Long, since in Int the 2,678,400,000 ms of 31 days would
        // overflow past 2,147,483,647.
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).firstInstallTime =
            System.currentTimeMillis() - daysSinceInstall * 24L * 3600 * 1000
        // The startup count and the rated flag are read when the screen opens, so they are written
        // before open.
        app.setPref { it.putInt(PREF_NB_APP_STARTUP, nb).putBoolean(PREF_IS_APP_RATED, rated) }
        open()
    }

    @Test
    fun rateInviteOnThe12thLaunchOnce30DaysHavePassed() {
        userWith(paris)
        // A count of 24 with 31 days since install shows the invite.
        launch(24, 31)
        assertEquals(App.instance!!.getString(R.string.invite_to_rate_app), dialogText())
    }

    @Test
    fun noRateInviteTooSoonOrOffTheCountAndARatedUserGetsTheWaitingMessage() {
        userWith(paris)
        // 12 launches at 29 days is too soon, and 13 at 31 days is off the count, so neither shows
        // any dialog.
        launch(12, 29)
        launch(13, 31)
        assertNull(ShadowDialog.getLatestDialog())
        // A rated user gets the scheduled message instead of the invite, and showing it clears it.
        InAppMessageManager.scheduleMessageForUser("Cities were removed")
        launch(12, 31, rated = true)
        assertEquals("Cities were removed", dialogText())
        assertFalse(InAppMessageManager.hasScheduledMessage())
    }

    @Test
    fun tappingAPollenOpensItsDescriptionWithTitleAndPicture() {
        userWith(paris)
        val a = open()
        val list = a.page(0).findViewById<RecyclerView>(R.id.allergies)
        // Row 0 on Paris's page is Graminées.
        list.clickRow(0)
        assertEquals("Graminées", list.getChildAt(0).text(R.id.name))
        val intent = shadowOf(a).nextStartedActivity
        assertEquals(PollenDescriptionActivity::class.java.name, intent.component!!.className)
        // The extra holds the pollen's key, in lower case and without accents, not its display
        // name.
        assertEquals("graminees", intent.getStringExtra(EXTRA_POLLEN_NAME))
        val detail = Robolectric.buildActivity(PollenDescriptionActivity::class.java, intent).setup().get()
        assertEquals("Graminées", detail.title)
        // createdFromResId tells which drawable the background was inflated from.
        assertEquals(R.drawable.p_gramines,
            shadowOf(detail.findViewById<ImageView>(R.id.pollenIllustration).background).createdFromResId)
    }
}
