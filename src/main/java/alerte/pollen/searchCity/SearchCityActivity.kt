/*
 * Runs a screen where the user picks a country and types a city name, then returns the chosen city
 * to the caller. The country code and the typed query are pushed into AutocompleteListener. Its
 * observed results fill SearchCityAdapter, and a tapped row comes back through onCityClicked,
 * which checks duplicates and the billing limit before ending with RESULT_OK. The enter animation
 * replays on every onStart, and back presses play the exit animation instead. initListeners runs
 * in onCreate before initCountry runs in onResume, because initCountry needs the lateinit
 * autocompleteListener that initListeners creates.
 */
package alerte.pollen.searchCity

import alerte.pollen.App
import alerte.pollen.R
import alerte.pollen.UserManager
import alerte.pollen.billing.BillingViewModel
import alerte.pollen.common.showDialogGoToShop
import alerte.pollen.common.activities.ChildActivity
import alerte.pollen.domain.entities.AutocompleteResult
import alerte.pollen.domain.entities.City
import alerte.pollen.ext.toPix
import alerte.pollen.locateMyCity.LocateMyCityActivity
import alerte.pollen.utils.getActiveCountries
import alerte.pollen.utils.getFlagForCountry
import alerte.pollen.utils.orderBySearchTerm

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ValueAnimator
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView

import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import timber.log.Timber

class SearchCityActivity : ChildActivity() {

  /**
   * Created in initListeners; any use before onCreate has run would throw because the property is
   * still uninitialized.
   */
  private lateinit var autocompleteListener: AutocompleteListener
  lateinit var billingVM: BillingViewModel

  /**
   * Back does not leave at once: exitAnimation leaves the screen from its update listener once the
   * background has shrunk far enough.
   */
  @Deprecated("Deprecated in Java")
  override fun onBackPressed() {
    exitAnimation()
  }

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)

    displayActionBarHomeButton()
    title = getString(R.string.search_a_city_title_page)
    billingVM = ViewModelProviders.of(this).get(BillingViewModel::class.java)
    initListeners()
  }

  override fun onStart() {
    super.onStart()
    enterAnimation()
  }

  override fun onResume() {
    super.onResume()
    initCountry()
  }

  override fun getLayoutId(): Int {
    return R.layout.act_search_cities_country
  }

  // region ===== Animations

  private fun enterAnimation() {
    // Fades the search box, country label and flag from 0 to 1 over 300 ms while the bottom
    // background grows from 1.toPix() to 150.toPix().
    val animAlpha = 300L
    val animHeight = 300L
    val heightInit = 1.toPix()
    val heightEnd = 150.toPix()

    // Resets the starting state first, so the animation replays from a collapsed, transparent
    // layout each time onStart runs.
    this.findViewById<View>(R.id.background_search_bottom).layoutParams.height = heightInit
    this.findViewById<FrameLayout>(R.id.search_container).alpha = 0f
    this.findViewById<TextView>(R.id.country).alpha = 0f
    this.findViewById<ImageView>(R.id.country_flag).alpha = 0f

    this.findViewById<FrameLayout>(R.id.search_container).animate().apply {
      duration = animAlpha
      alpha(1f)
    }
    this.findViewById<TextView>(R.id.country).animate().apply {
      duration = animAlpha
      alpha(1f)
    }
    this.findViewById<ImageView>(R.id.country_flag).animate().apply {
      duration = animAlpha
      alpha(1f)
    }
    ValueAnimator.ofInt(heightInit, heightEnd).apply {
      duration = animHeight
      // Each frame writes the new height into the layout params and calls requestLayout; changing
      // the params alone does not remeasure the view.
      addUpdateListener {
        val height = it.animatedValue as Int
        this@SearchCityActivity.findViewById<View>(R.id.background_search_bottom).layoutParams.height =
          height
        this@SearchCityActivity.findViewById<View>(R.id.background_search_bottom).requestLayout()
      }
      // Forces the three views visible once the growth ends, whatever visibility they had before.
      addListener(object : AnimatorListenerAdapter() {
        override fun onAnimationEnd(animation: Animator) {
          this@SearchCityActivity.findViewById<FrameLayout>(R.id.search_container).visibility =
            View.VISIBLE
          this@SearchCityActivity.findViewById<TextView>(R.id.country).visibility = View.VISIBLE
          this@SearchCityActivity.findViewById<ImageView>(R.id.country_flag).visibility =
            View.VISIBLE
        }
      })
      start()
    }
  }

  /**
   * Reverses enterAnimation: the views fade out in 200 ms while the background shrinks over 300
   * ms.
   */
  private fun exitAnimation() {
    val animAlpha = 200L
    val animHeight = 300L
    val heightInit = 150.toPix()
    val heightEnd = 1.toPix()

    // Hides both lists first so they do not show while the background shrinks.
    findViewById<RecyclerView>(R.id.country_list).visibility = View.GONE
    findViewById<RecyclerView>(R.id.searchResults).visibility = View.GONE
    this.findViewById<View>(R.id.background_search_bottom).layoutParams.height =
      heightInit
    this.findViewById<FrameLayout>(R.id.search_container).alpha = 1f
    this.findViewById<TextView>(R.id.country).alpha = 1f
    this.findViewById<ImageView>(R.id.country_flag).alpha = 1f

    this.findViewById<FrameLayout>(R.id.search_container).animate().apply {
      duration = animAlpha
      alpha(0f)
    }
    this.findViewById<TextView>(R.id.country).animate().apply {
      duration = animAlpha
      alpha(0f)
    }
    this.findViewById<ImageView>(R.id.country_flag).animate().apply {
      duration = animAlpha
      alpha(0f)
    }
    // Guards the update listener so the navigation runs only once, since every later frame is also
    // below the breakpoint.
    var isNavigatingBack = false
    // The result is a Double: if 150.toPix() were 450, the breakpoint would be 300.0, so the
    // screen leaves once a third of the height is gone instead of waiting for the end.
    val breakPointForAnimation = heightInit / 1.5
    ValueAnimator.ofInt(heightInit, heightEnd).apply {
      duration = animHeight
      addUpdateListener {
        val height = it.animatedValue as Int
        this@SearchCityActivity.findViewById<View>(R.id.background_search_bottom).layoutParams.height =
          height
        val searchBackground =
          this@SearchCityActivity.findViewById<View>(R.id.background_search_bottom)
        searchBackground.requestLayout()
        if (isNavigatingBack.not() && height <= breakPointForAnimation) {
          isNavigatingBack = true
          this@SearchCityActivity.findViewById<TextView>(R.id.noCityFound).visibility = View.GONE
          this@SearchCityActivity.onBackPressedWithoutTransition()
          // Replaces the default window transition with a fade.
          overridePendingTransition(R.anim.fade_in, R.anim.fade_out)
        }
      }
      start()
    }
  }

  // endregion

  // region ===== Listeners

  private fun initCountry() {
    // load initial data
    val activeCountries = getActiveCountries(this)
    // The names and codes are read by the same index, so both lists must stay in the same order.
    val countries = activeCountries.first
    val countriesCodes = activeCountries.second

    // When there is no country code, nothing is set and the label, flag and country input keep
    // their previous state.
    val countryCode = App.instance?.countryCode

    if (countryCode != null) {
      Timber.d("=====> set default country $countryCode")
      // Upper-cased to match the code list; a code that is not in the active list falls back to
      // "FR".
      var defaultCode = countryCode.toUpperCase()
      if (countriesCodes.indexOf(defaultCode) == -1) {
        defaultCode = "FR"
      }

      findViewById<TextView>(R.id.country).text = countries[countriesCodes.indexOf(defaultCode)]
      autocompleteListener.country.onNext(defaultCode)
      getFlagForCountry(defaultCode)?.let {
        findViewById<ImageView>(R.id.country_flag).setImageResource(it)
      }
    }
  }

  private fun initListeners() {
    val activeCountries = getActiveCountries(this)
    val countries = activeCountries.first
    val countriesCodes = activeCountries.second

    // Selecting a row updates the label and flag, sends the code to the autocomplete, and closes
    // the list.
    findViewById<RecyclerView>(R.id.country_list).adapter =
      CountryAdapter(
        countries,
        countriesCodes,
        object : CountryAdapter.CountrySelectedListener {
          override fun onCountrySelected(position: Int) {
            this@SearchCityActivity.findViewById<TextView>(R.id.country).text =
              countries[position]
            getFlagForCountry(countriesCodes[position])?.let {
              this@SearchCityActivity.findViewById<ImageView>(R.id.country_flag)
                .setImageResource(it)
            }
            autocompleteListener.country.onNext(countriesCodes[position])
            this@SearchCityActivity.findViewById<RecyclerView>(R.id.country_list).visibility =
              View.GONE
          }
        }
      )
    findViewById<RecyclerView>(R.id.country_list).layoutManager = LinearLayoutManager(this)
    findViewById<RecyclerView>(R.id.country_list).addItemDecoration(
      DividerItemDecoration(
        this,
        DividerItemDecoration.VERTICAL
      )
    )

    // The country label toggles the country list open or closed.
    findViewById<TextView>(R.id.country).setOnClickListener {
      findViewById<RecyclerView>(R.id.country_list).visibility =
        if (findViewById<RecyclerView>(R.id.country_list).visibility == View.VISIBLE)
          View.GONE
        else
          View.VISIBLE
    }

    findViewById<FrameLayout>(R.id.search_container).setOnClickListener {
      findViewById<RecyclerView>(R.id.country_list).visibility = View.GONE
    }

    // Starts empty; only the results observer below fills or clears it.
    val adapter = SearchCityAdapter(this, mutableListOf())
    findViewById<RecyclerView>(R.id.searchResults).adapter = adapter
    findViewById<RecyclerView>(R.id.searchResults).layoutManager = LinearLayoutManager(this)
    findViewById<RecyclerView>(R.id.searchResults).addItemDecoration(
      DividerItemDecoration(
        this,
        DividerItemDecoration.VERTICAL
      )
    )

    autocompleteListener = AutocompleteListener(this)
    // Hides the loader on any result. A non-empty result replaces the rows, sorted by
    // orderBySearchTerm. Otherwise the rows are cleared, and "no city" is shown only for a
    // non-empty search, so clearing the field empties the list without a message.
    autocompleteListener.observe(this, Observer<AutocompleteResult<City>> {
      hideLoader()
      if (it != null && it.results.isNotEmpty()) {
        adapter.addAll(orderBySearchTerm(it.search, it.results))
      } else {
        adapter.clear()
        if (!it?.search.isNullOrEmpty()) showNoCityFound()
      }
    })

    findViewById<EditText>(R.id.search).addTextChangedListener(object : TextWatcher {
      // Every edit closes the country list and swaps the clear button and search icon: the clear
      // button shows only while there is text.
      override fun afterTextChanged(s: Editable?) {
        this@SearchCityActivity.findViewById<RecyclerView>(R.id.country_list).visibility = View.GONE
        s?.let {
          val emptyQuery = it.isEmpty()
          this@SearchCityActivity.changeVisibility(
            this@SearchCityActivity.findViewById<ImageView>(R.id.btn_clear),
            !emptyQuery
          )
          this@SearchCityActivity.changeVisibility(
            this@SearchCityActivity.findViewById<ImageView>(R.id.icon_search),
            emptyQuery
          )
        }
        // An empty field sends "" so the observer clears the results.
        if (s.isNullOrEmpty()) {
          autocompleteListener.search.onNext("")
          return
        }
        // Normalizes the query, for example "L'Isle" becomes "l isle".
        val query = s.toString().toLowerCase().replace("'", " ")

        Timber.d("====> afterTextChanged query=$query ")
        // A one-character query is not sent, so earlier results stay on screen.
        if (query.length >= 2) {
          Timber.d("====> afterTextChanged autocompleteListener.search.onNext=$query ")
          // The loader appears only at exactly two characters: typing "pa" shows it, and "par"
          // sends the query without showing it again. The next result hides it.
          if (query.length == 2) showLoader()

          autocompleteListener.search.onNext(query)
        }
      }

      override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit
      // Every change hides the "no city" message and shows the result list again.
      override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
        hideNoCityFound()
      }
    })

    findViewById<ImageView>(R.id.btn_clear).setOnClickListener(object : View.OnClickListener {
      override fun onClick(v: View?) {
        // Setting "" goes through afterTextChanged, which takes the empty-query path.
        findViewById<EditText>(R.id.search)?.setText("")
      }
    })
  }

  /**
   * Called by the result rows. A null city is ignored.
   */
  fun onCityClicked(city: City?) {
    if (city == null) return

    // Duplicates are matched by name only, so a city with the same name in another area is also
    // rejected.
    if ((UserManager.user?.cities?.filter { it.name == city.name }?.size ?: 0) > 0) {
      showToast(getString(R.string.city_already_added))
      return
    }

    val userCities = UserManager.user?.cities
    // Without unlimited cities from billing, a user who already has one or more cities is sent to
    // the shop dialog instead.
    if (userCities != null && (userCities.size > 0) && !billingVM.canAddUnlimitedCities()) {
      showDialogGoToShop(this, getString(R.string.cities_add_max_reached))
      return
    }

    // The Intent is only handed to setResult; the caller reads the city under SEARCH_CITY_EXTRA.
    val intent = Intent(this, LocateMyCityActivity::class.java)
    intent.putExtra(SEARCH_CITY_EXTRA, city)
    setResult(RESULT_OK, intent)
    finish()
  }

  fun showNoCityFound() {
    findViewById<TextView>(R.id.noCityFound).visibility = View.VISIBLE
    findViewById<RecyclerView>(R.id.searchResults).visibility = View.GONE
  }

  fun hideNoCityFound() {
    if (findViewById<TextView>(R.id.noCityFound).visibility == View.VISIBLE) {
      findViewById<TextView>(R.id.noCityFound).visibility = View.GONE
    }
    if (findViewById<RecyclerView>(R.id.searchResults).visibility == View.GONE) {
      findViewById<RecyclerView>(R.id.searchResults).visibility = View.VISIBLE
    }
  }

  /**
   * Returns the loader view from apply after making it visible.
   */
  fun showLoader() = findViewById<FrameLayout>(R.id.loader).apply {
    visibility = View.VISIBLE
  }

  fun hideLoader() = findViewById<FrameLayout>(R.id.loader).apply {
    visibility = View.GONE
  }

  // endregion
}
