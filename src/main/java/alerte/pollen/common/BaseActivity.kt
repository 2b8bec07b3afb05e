/*
 * Base for screens. It applies the stored theme before inflating the layout from getLayoutId, sets
 * the toolbar as action bar when present, keeps a Firebase analytics instance, and gathers Rx
 * disposables that are disposed in onDestroy. onCreate records the theme and night-mode settings,
 * and onResume compares them with the current settings and recreates the activity when either
 * differs. That way a change made on another screen takes effect on return. It also holds shared
 * snackbar, toast and visibility helpers.
 */
package alerte.pollen.common

import alerte.pollen.R
import alerte.pollen.domain.enums.AppTheme
import alerte.pollen.settings.PREF_APP_THEME
import alerte.pollen.settings.PREF_NIGHT_MODE
import alerte.pollen.utils.getPref
import alerte.pollen.utils.setPref
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.app.AppCompatDelegate
import androidx.appcompat.widget.Toolbar
import com.google.android.material.snackbar.Snackbar
import com.google.firebase.analytics.FirebaseAnalytics
import io.reactivex.disposables.Disposable
import timber.log.Timber

abstract class BaseActivity : AppCompatActivity() {

    lateinit var mFirebaseAnalytics: FirebaseAnalytics

    var disposables = mutableListOf<Disposable>()

    abstract fun getLayoutId(): Int
    fun requireActivity(): BaseActivity { return this }
    /**
     * Holds -1 until setAppTheme reads the stored style.
     */
    private var appThemeId  = -1
    var _currentNightMode = -1

    override fun onCreate(savedInstanceState: Bundle?) {
        Timber.d("=====> onCreate ${this.hashCode()}")
        super.onCreate(savedInstanceState)

        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this)

        // The theme must be set before setContentView so the inflated views use it.
        setAppTheme()
        setCurrentNightMode()
        setContentView(getLayoutId())
        if (findViewById<Toolbar>(R.id.toolbar) != null){
            setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))
        }
    }

    override fun onResume() {
        Timber.d("=====> onResume ${this.hashCode()}")
        super.onResume()
        // The default AppTheme_Ube matches the one setAppTheme uses, so a missing setting causes
        // no recreate. Each of the two checks can call recreate.
        if(appThemeId != getPref(this).getInt(PREF_APP_THEME,R.style.AppTheme_Ube)){
            Timber.d("=====> appThemeWasChanged ${this.hashCode()}")
            recreate()
        }
        // In this class the night-mode setting is only read and compared.
        if(_currentNightMode != getPref(this).getInt(PREF_NIGHT_MODE,AppCompatDelegate.MODE_NIGHT_AUTO)){
            Timber.d("=====> nightModeWasChanged ${this.hashCode()}")
            recreate()
        }
    }

    fun addSubscription(d: Disposable?) {
        // A null is ignored, so callers can pass the result of a safe call directly.
        if (d == null) return
        disposables.add(d)
    }

    fun unsubscribe() {
        disposables.forEach {
            if (!it.isDisposed) {
                it.dispose()
            }
        }
        // Clearing after disposing lets the same list collect new subscriptions.
        disposables.clear()
    }

    override fun onDestroy() {
        Timber.d("=====> onDestroy ${this.hashCode()}")
        super.onDestroy()
        unsubscribe()
    }

    fun displayActionBarHomeButton() {
        if (supportActionBar == null) return

        supportActionBar!!.setHomeButtonEnabled(true)
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
    }

    fun setActionBarTitle(title: String) {
        if (supportActionBar == null) return

        supportActionBar!!.setDisplayShowTitleEnabled(true)
        supportActionBar!!.title = title
    }

    fun showSnackbar(text: String) {
        val layout = findViewById<ViewGroup>(android.R.id.content)
        if (layout != null)
            Snackbar.make(layout, text, Snackbar.LENGTH_LONG).show()
    }

    fun showSnackbar(mainTextStringId: Int, actionStringId: Int, listener: View.OnClickListener) {
        // The indefinite snackbar stays on screen until its action is used or it is dismissed.
        Snackbar.make(
            findViewById<View>(android.R.id.content),
            getString(mainTextStringId),
            Snackbar.LENGTH_INDEFINITE
        )
            .setAction(getString(actionStringId), listener).show()
    }

    fun showToast(text: String, duration: Int = Toast.LENGTH_SHORT) {
        Toast.makeText(this, text, duration).show()
    }

    fun changeVisibility(
        v: View?,
        isVisible: Boolean?
    ) {
        if (v == null) return
        // A null flag counts as false, which gives GONE.
        v.visibility = if (isVisible != null && isVisible) View.VISIBLE else View.GONE
    }

    fun changeTheme(theme:AppTheme) {
        Timber.d("=====> changeTheme $theme")
        var newTheme = -1
        if(theme is AppTheme.UBE)
            newTheme = R.style.AppTheme_Ube
        else if(theme is AppTheme.MINT)
            newTheme = R.style.AppTheme_Mint
        else if(theme is AppTheme.ICE)
            newTheme = R.style.AppTheme_Ice
        else if(theme is AppTheme.SUNNY)
            newTheme = R.style.AppTheme_Sunny
        else if(theme is AppTheme.METIS)
            newTheme = R.style.AppTheme_Metis

        // The stored style is what setAppTheme and onResume read back when the activity is
        // recreated.
        setPref(this){
            it.putInt(PREF_APP_THEME,newTheme)
        }
        setTheme(newTheme)
        recreate()
    }

    private fun setAppTheme(){
        appThemeId = getPref(this).getInt(PREF_APP_THEME,R.style.AppTheme_Ube)
        Timber.d("=====> setAppTheme  $appThemeId ${this.hashCode()}")
        setTheme(appThemeId)
    }
    private fun setCurrentNightMode(){
        _currentNightMode = getPref(this).getInt(PREF_NIGHT_MODE,AppCompatDelegate.MODE_NIGHT_AUTO)
        Timber.d("=====> setCurrentNightMode  $_currentNightMode ${this.hashCode()}")
    }

}
