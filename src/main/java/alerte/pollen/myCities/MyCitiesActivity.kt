/*
 * Screen listing the user's cities. The first one is shown on its own as the primary city, and the
 * rest are shown through a CitiesAdapter backed by otherCities. A row's more icon opens a popup
 * menu. Its choice either makes that city primary or, after confirmation, removes it. Both go
 * through UserManager and update the screen only when the returned Single succeeds. The city the
 * menu was opened for is kept in city between showMenuOptions and onMenuItemClick.
 */
package alerte.pollen.myCities

import alerte.pollen.R
import alerte.pollen.UserManager
import alerte.pollen.common.confirmDialog
import alerte.pollen.common.activities.ChildActivity
import alerte.pollen.domain.entities.City
import alerte.pollen.domain.entities.User

import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.widget.TextView

import androidx.appcompat.widget.PopupMenu
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import io.reactivex.SingleObserver
import io.reactivex.disposables.Disposable

import timber.log.Timber

class MyCitiesActivity : ChildActivity(), MyCitiesView, PopupMenu.OnMenuItemClickListener {


    /**
     * Shared with the adapter, which changes it; deleteCity looks up row positions in it.
     */
    private val otherCities : MutableList<City> = mutableListOf()
    private var citiesAdapter :CitiesAdapter? = null
    private var city: City? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        displayActionBarHomeButton()
        setTitle(R.string.menu_option_cities)
        init()
    }

    fun init() {
        findViewById<TextView>(R.id.myCity).text = UserManager.user?.cities?.get(0)?.name ?: ""

        otherCities.addAll(getOtherCities())
        citiesAdapter = CitiesAdapter(this, otherCities)
        findViewById<RecyclerView>(R.id.citiesList).adapter = citiesAdapter
        findViewById<RecyclerView>(R.id.citiesList).layoutManager = LinearLayoutManager(this)
    }

    /**
     * Skips index 0, the primary city, and any city already collected, so [A, B, B, C] gives [B,
     * C]. Inside the lambda, otherCities is the new list, not the field.
     */
    private fun getOtherCities() = mutableListOf<City>().also { otherCities ->
        UserManager.user?.cities?.forEachIndexed { i, city ->
            if (i > 0 && !otherCities.contains(city)) {
                otherCities.add(city)
            }
        }
    }

    override fun getLayoutId() = R.layout.act_my_cities

    override fun onCityClicked(c: City?) {

    }

    override fun showMenuOptions(v: View, c: City?) {
        c ?: return
        city = c
        PopupMenu(this, v).let {
            it.menuInflater.inflate(R.menu.city_menu_options, it.menu)
            it.show()
            it.setOnMenuItemClickListener(this)
        }
    }

    override fun onMenuItemClick(item: MenuItem): Boolean {
        // Cleared at once so a later menu cannot act on a city it was not opened for; the local
        // copy still reaches the confirm callback.
        val city = this.city
        this.city = null
        return when (item.itemId) {
            R.id.ctaChoose -> {
                chooseMyCity(city)
                true
            }
            R.id.ctaDelete -> {
                val message = getString(R.string.confirm_delete_city_and_associated_alerts)
                confirmDialog(this, message) {
                    deleteCity(city)
                }
                true
            }
            else -> false
        }
    }

    fun chooseMyCity(city: City?) {
        city ?: return
        // The subscription is registered with the activity through addSubscription; errors are
        // only printed.
        UserManager.choosePrimaryCity(city).subscribe(object :SingleObserver<User>{
            override fun onSubscribe(d: Disposable) { this@MyCitiesActivity.addSubscription(d) }
            override fun onError(e: Throwable) { e.printStackTrace() }
            override fun onSuccess(responseUser: User) {
                findViewById<TextView>(R.id.myCity).text = city.name
                // Index 0 of the returned list is the new primary city, so the rest replaces the
                // adapter's rows.
                citiesAdapter?.addAll(responseUser.cities.subList(1, responseUser.cities.size))
            }

        })
    }

    fun deleteCity(city: City?) {
        Timber.d("======> deleteCity $city")
        city ?: return
        // The row stays on screen until UserManager.removeCity succeeds.
        UserManager.removeCity(city).subscribe (object : SingleObserver<User>{
            override fun onSubscribe(d: Disposable) { addSubscription(d) }
            override fun onError(e: Throwable) { e.printStackTrace() }
            override fun onSuccess(responseUser: User) {
                // The position is taken on success, so an earlier delete that ended meanwhile
                // cannot make it point at another row.
                citiesAdapter?.remove(otherCities.indexOf(city))
            }
        })
    }
}
