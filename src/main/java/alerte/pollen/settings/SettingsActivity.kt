/*
 * Builds the settings screen. It reads and writes preference values for weather display, night
 * mode and the user's sensitive pollens, applies a chosen theme, and sends each user change to
 * analytics. onCreate calls the three setup methods, which attach listeners and load the stored
 * state into the views. The pollen dialog keeps its edits in local comma-joined strings and writes
 * them to preferences only when the user saves.
 */
package alerte.pollen.settings

import alerte.pollen.App
import alerte.pollen.R
import alerte.pollen.common.activities.ChildActivity
import alerte.pollen.domain.enums.AppTheme
import alerte.pollen.domain.enums.getAllPollenValues
import alerte.pollen.utils.composeEmail
import alerte.pollen.utils.getPref
import alerte.pollen.utils.isNewVersionAvailable
import alerte.pollen.utils.openPlayStore
import alerte.pollen.utils.setNightMode
import alerte.pollen.utils.setPref
import alerte.pollen.utils.TrackingUtil.trackChangeDisplayMeteo
import alerte.pollen.utils.TrackingUtil.trackChangeDisplayNightMode
import alerte.pollen.utils.TrackingUtil.trackChangeDisplayTheme
import alerte.pollen.utils.TrackingUtil.trackClickModifySensitivePollens

import android.os.Bundle
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.SwitchCompat

/**
 * Preference keys read and written below through getPref and setPref.
 */
const val PREF_DISPLAY_WEATHER = "PREF_DISPLAY_WEATHER"
const val PREF_APP_THEME = "PREF_APP_THEME"
const val PREF_NIGHT_MODE = "PREF_NIGHT_MODE"
const val PREF_SENSITIVES_POLLEN_NAMES = "PREF_SENSITIVES_POLLEN_NAMES"
const val PREF_SENSITIVES_POLLEN_VALUES = "PREF_SENSITIVES_POLLEN_VALUES"


class SettingsActivity : ChildActivity() {

    override fun getLayoutId() = R.layout.act_settings

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        this.displayActionBarHomeButton()
        setTitle(R.string.menu_option_settings)

        // Each setup method looks up views by id, so all three must run after super.onCreate has
        // set the layout from getLayoutId.
        setupBaseOptions()
        setupNightModeOptions()
        setupThemeOptions()
    }

    /**
     * Each of the five buttons passes its AppTheme to changeTheme and logs a fixed lowercase theme
     * name to analytics.
     */
    fun setupThemeOptions() {
        findViewById<Button>(R.id.buttonThemeUbe).setOnClickListener {
            changeTheme(AppTheme.UBE())
            mFirebaseAnalytics.trackChangeDisplayTheme("ube")
        }
        findViewById<Button>(R.id.buttonThemeMint).setOnClickListener {
            changeTheme(AppTheme.MINT())
            mFirebaseAnalytics.trackChangeDisplayTheme("mint")
        }
        findViewById<Button>(R.id.buttonThemeIce).setOnClickListener {
            changeTheme(AppTheme.ICE())
            mFirebaseAnalytics.trackChangeDisplayTheme("ice")
        }
        findViewById<Button>(R.id.buttonThemeMetis).setOnClickListener {
            changeTheme(AppTheme.METIS())
            mFirebaseAnalytics.trackChangeDisplayTheme("metis")
        }
        findViewById<Button>(R.id.buttonThemeSunny).setOnClickListener {
            changeTheme(AppTheme.SUNNY())
            mFirebaseAnalytics.trackChangeDisplayTheme("sunny")
        }
    }


    fun setupNightModeOptions() {

        // The stored preference is the position in this array, and the same index is passed to
        // setNightMode. The array order therefore defines what each stored integer means.
        val options = resources.getStringArray(R.array.night_mode_options).toMutableList()
        val optionsAdapter =
            ArrayAdapter(this, android.R.layout.simple_spinner_item, options)
        optionsAdapter.setDropDownViewResource(R.layout.dropdown_item)
        findViewById<Spinner>(R.id.nightModeList).adapter = optionsAdapter

        findViewById<Spinner>(R.id.nightModeList).onItemSelectedListener =
            object : AdapterView.OnItemSelectedListener {
                override fun onNothingSelected(parent: AdapterView<*>?) {

                }

                override fun onItemSelected(
                    parent: AdapterView<*>?,
                    view: View?,
                    position: Int,
                    id: Long
                ) {

                    // This runs on every selection, including the position restored below. The
                    // mode is applied and saved even when it did not change.
                    setNightMode(position)
                    applicationContext.setPref {
                        it.putInt(PREF_NIGHT_MODE, position)
                    }

                    // Only rebuild the screen when the mode actually changed
                    if (_currentNightMode != position) {
                        // The analytics event is logged only when the screen is rebuilt, so
                        // re-selecting the current mode is not tracked.
                        recreate()
                        mFirebaseAnalytics.trackChangeDisplayNightMode(position)

                    }
                }
            }

        // The listener is attached first, so restoring the stored position, or 0 when none is
        // stored, goes through the same handler.
        findViewById<Spinner>(R.id.nightModeList).setSelection(getPref().getInt(PREF_NIGHT_MODE, 0))

    }

    fun setupBaseOptions() {
        findViewById<TextView>(R.id.btn_modify_pollens).setOnClickListener {
            showPollensDialog()
        }

        // Availability is checked once, when the screen is created.
        findViewById<LinearLayout>(R.id.updateVersionContainer).visibility =
            if (isNewVersionAvailable()) View.VISIBLE else View.GONE
        findViewById<Button>(R.id.ctaRate).setOnClickListener { openPlayStore(this) }

        // The update button gets a listener only when its container was made visible above.
        if (findViewById<LinearLayout>(R.id.updateVersionContainer).visibility == View.VISIBLE) {
            findViewById<Button>(R.id.ctaUpdate).setOnClickListener {
                openPlayStore(this)
            }

        }




        // Defaults to true, so weather is shown until the user turns it off.
        findViewById<SwitchCompat>(R.id.switchDisplayWeather).isChecked =
            getPref().getBoolean(PREF_DISPLAY_WEATHER, true)

        findViewById<SwitchCompat>(R.id.switchDisplayWeather).setOnCheckedChangeListener { _, checked ->
            setPref {
                it.putBoolean(PREF_DISPLAY_WEATHER, checked)
            }

            mFirebaseAnalytics.trackChangeDisplayMeteo(checked)
        }


        // Tapping "about" repeatedly sends an unlock request by e-mail
        var nbClicksToUnlockFreeVersion = 6
        // The counter is local to this call and captured by the listener. Starting at 6, six taps
        // bring it to 0 and the seventh sends the request and resets it to 6. Recreating the
        // screen restarts the count.
        findViewById<TextView>(R.id.settings_about).setOnClickListener {

            if (nbClicksToUnlockFreeVersion == 0) {
                nbClicksToUnlockFreeVersion = 6
                // The flag is written before the mail composer opens, so it is stored whatever the
                // user does with the mail.
                setPref { e ->
                    e.putBoolean("pref_check_f_v", true)
                }
                composeEmail(
                    arrayOf("support@mail.example"),
                    getString(R.string.shop_email_request_subject),
                    "Hi, \nplease unlock this app \n\n.Code:" + App.deviceUniqueCode + "\n\n"
                )

            } else {
                nbClicksToUnlockFreeVersion--;
            }
        }

    }

    /**
     * Checked items come from the stored names string. Toggling an item appends or removes ",name"
     * and ",value" in two parallel strings; for example, checking items 0 and 2 gives ",A,C".
     */
    fun showPollensDialog() {

        val pollenNamesTranslation = resources.getStringArray(R.array.pollens_translation)
        // Read with the same index as the translated names, so the two arrays are paired by
        // position.
        val pollensValues = getAllPollenValues().toTypedArray()
        val builder = AlertDialog.Builder(this, R.style.MyAlertDialog)
        builder.setTitle(getString(R.string.settings_choose_pollens))
        // An empty string means no pollen is selected yet; a missing preference maps to this as
        // well.
        var listOfSensitivePollenNames = getPref().getString(PREF_SENSITIVES_POLLEN_NAMES, "") ?: ""
        var listOfSensitivePollenValues =
            getPref().getString(PREF_SENSITIVES_POLLEN_VALUES, "") ?: ""
        val checked: ArrayList<Boolean> = arrayListOf()
        pollenNamesTranslation.forEach {
            // An item starts checked when its translated name appears anywhere in the stored
            // string.
            checked.add(listOfSensitivePollenNames.contains(it))
        }


        builder.setMultiChoiceItems(
            pollenNamesTranslation,
            checked.toBooleanArray()

        ) { _, which, isChecked ->
            if (isChecked) {
                listOfSensitivePollenNames += ",${pollenNamesTranslation[which]}"
                listOfSensitivePollenValues += ",${pollensValues[which]}"
            } else {
                // replace removes every occurrence of the ",name" fragment, not just one.
                listOfSensitivePollenNames =
                    listOfSensitivePollenNames.replace(",${pollenNamesTranslation[which]}", "")
                listOfSensitivePollenValues =
                    listOfSensitivePollenValues.replace(",${pollensValues[which]}", "")
            }

        }

        // The edits are only in local variables until now, so both strings are saved together
        // here.
        builder.setPositiveButton(getString(R.string.save)) { dialog, _ ->
            setPref { e ->
                e.putString(PREF_SENSITIVES_POLLEN_NAMES, listOfSensitivePollenNames)
            }
            setPref { e ->
                e.putString(PREF_SENSITIVES_POLLEN_VALUES, listOfSensitivePollenValues)
            }
            mFirebaseAnalytics.trackClickModifySensitivePollens()
            dialog.dismiss()
        }
        // Cancel only closes the dialog, so all toggles made in it are dropped.
        builder.setNeutralButton(getString(R.string.cancel)) { dialog, _ ->
            dialog.dismiss()
        }

        val dialog = builder.create()
        dialog.show()

    }

}
