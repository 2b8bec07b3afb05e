/*
 * Screen for creating a new pollen alert or editing an existing one, chosen by whether the
 * launching intent carries EXTRA_ALERT_ID. init builds every picker first: the threshold seek bar,
 * the hour and minute spinners, and the day and pollen grids backed by EditAlertDataAdapter.
 * onCreate then observes the user's cities to fill the city spinner, the alert to edit to preload
 * the pickers, and all alerts to count them. On submit, the selections are read back, checked
 * against free-tier limits and required fields, turned into an Alert and saved through
 * AlertViewModel.addOrUpdateAlert.
 */
package alerte.pollen.alerts

import alerte.pollen.PREF_IS_SQLITE_MIGRATION_NEEDED
import alerte.pollen.R
import alerte.pollen.UserManager
import alerte.pollen.billing.BillingViewModel
import alerte.pollen.common.activities.ChildActivity
import alerte.pollen.common.showDialogGoToShop
import alerte.pollen.domain.entities.Alert
import alerte.pollen.domain.entities.City
import alerte.pollen.domain.enums.MyDayOfWeek
import alerte.pollen.domain.enums.Pollen
import alerte.pollen.domain.interactor.OperationResult
import alerte.pollen.utils.TrackingUtil.trackAlertAdded
import alerte.pollen.utils.TrackingUtil.trackAlertUpdated
import alerte.pollen.utils.maxFreeAlertUpdate
import alerte.pollen.utils.nbFreeAlertWithoutPaying
import alerte.pollen.utils.setPref
import android.os.Bundle
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.SeekBar
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import io.realm.RealmList
import timber.log.Timber

/**
 * Intent extra holding the id of the alert to edit; when it is absent, a new alert is being
 * created.
 */
const val EXTRA_ALERT_ID = "EXTRA_ALERT_ID"

/**
 * Receives checkbox changes from both EditAlertDataAdapter grids through DataListener and writes
 * them back into the adapters' data items.
 */
class AlertEditActivity : ChildActivity(), EditAlertDataAdapter.DataListener {

    lateinit var viewModel: AlertViewModel

    lateinit var billingVM: BillingViewModel
    /**
     * Number of alerts the user already has, filled asynchronously by the findAllAlerts observer.
     * It stays 0 until that result arrives or if the load fails, and the add limit in the submit
     * listener compares against it.
     */
    var nbAlerts: Int = 0

    override fun getLayoutId(): Int {
        return R.layout.act_alert_edit
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Timber.d("======> onCreate")
        displayActionBarHomeButton()
        // init must run before any observer fires, because displayAlert and the submit listener
        // cast the RecyclerView adapters it installs.
        init()

        viewModel = ViewModelProviders.of(this).get(AlertViewModel::class.java)
        billingVM = ViewModelProviders.of(this).get(BillingViewModel::class.java)
        viewModel.getUserCities().observe(this, Observer {
            it?.run { initCities(this) }
        })

        // -1 means create mode.
        val alertId = getArgumentAlertId()
        Timber.d("======> alertId=$alertId")
        if (alertId != -1) {
            title = String.format(getString(R.string.title_edit_alert), alertId)
            viewModel.findAlert(alertId).observe(this, Observer { op ->
                Timber.d("======> findAlert op=$op")
                op?.run {
                    if (isLoading) {
                        Timber.d("======> findAlert it.isLoading")
                    } else {
                        Timber.d("======> findAlert it.isSuccess=$isSuccess")

                        if (isSuccess) {
                            data?.run {
                                // Runs after init, so the day and pollen adapters already exist to
                                // receive the selection.
                                displayAlert(data!!)
                            }
                        } else {
                            // A failed lookup closes the screen, since there is no alert to edit.
                            Toast.makeText(this@AlertEditActivity, getString(R.string.operation_error), Toast.LENGTH_SHORT).show()
                            onBackPressed()
                        }
                    }
                }

            })
        } else {
            setTitle(R.string.title_add_alert)
        }

        // get how many alerts user has
        viewModel.findAllAlerts()
            .observe(this, Observer { op ->
                op?.run {
                    if (!isLoading) {
                        Timber.d("======> op.isSuccess=$isSuccess")
                        if (isSuccess) {
                            data?.run {
                                nbAlerts = this.count()
                                Timber.d("======> nbAlerts=$nbAlerts")
                            }

                        }
                    } else {
                        Timber.d("======> op.isLoading")
                    }
                }
            })
    }

    /**
     * Reads EXTRA_ALERT_ID from the intent, returning -1 when the intent or the extra is missing.
     */
    fun getArgumentAlertId(): Int {
        return intent?.run {
            getIntExtra(EXTRA_ALERT_ID, -1)
        }?:-1
    }

    /**
     * Maps each checked pollen item to its Pollen type string. The item id is its index in the
     * pollens_translation array and is used as an index into Pollen.values(), so both must list
     * pollens in the same order.
     */
    fun getSelectedPollens(): MutableList<String> {
        val adapter = findViewById<RecyclerView>(R.id.listPollens).adapter as EditAlertDataAdapter
        val filtered = adapter.getAll().filter { it.isSelected }
        return filtered.map {
            Pollen.values()[it.id].type
        }.toMutableList()
    }

    /**
     * Returns the ids of checked day items, which are 1-based positions in the weekdays array
     * (first entry 1, seventh 7).
     */
    fun getSelectedDays(): MutableList<Int> {
        val adapter = findViewById<RecyclerView>(R.id.listDays).adapter as EditAlertDataAdapter
        val filtered = adapter.getAll().filter { it.isSelected }
        return filtered.map {
            it.id
        }.toMutableList()
    }

    /**
     * Uses the spinner position as an index into viewModel.userCities, so that list must be in the
     * same order as the one passed to initCities; position -1 (nothing selected) gives null.
     */
    fun getSelectedCity(): City? {
        return if (findViewById<Spinner>(R.id.listCities).selectedItemPosition == -1) {
            null
        } else {
            viewModel.userCities.toMutableList()[findViewById<Spinner>(R.id.listCities).selectedItemPosition]
        }
    }

    /**
     * Only builds widgets and listeners; the cities come later from the userCities observer.
     */
    fun init() {
        Timber.d("======> init")
        initThresold()
        initTime()
        initDays()
        initPollens()
        setUpSubmitListener()
    }

    fun initThresold() {
        Timber.d("======> initThresold")
        // The label mirrors the seek bar progress: it starts at 0 and is rewritten on every
        // progress change.
        findViewById<TextView>(R.id.selectedThresoldView).text = "0"
        findViewById<SeekBar>(R.id.selectThresoldView).setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
                findViewById<TextView>(R.id.selectedThresoldView).text = "$progress"
            }

            override fun onStartTrackingTouch(seekBar: SeekBar?) {
            }

            override fun onStopTrackingTouch(seekBar: SeekBar?) {
            }
        })
    }

    /**
     * Shows the cities' names, capitalized, in the order they are received.
     */
    fun initCities(cities: List<City>) {
        Timber.d("======> initCities cities.size=${cities.size}")
        val itemsStr = cities.map {
            return@map it.name.capitalize()
        }.toMutableList()

        val adapter = ArrayAdapter(this, R.layout.dropdown_item, itemsStr)
        adapter.setDropDownViewResource(R.layout.dropdown_item)
        var selectedCity: City? = null
        findViewById<Spinner>(R.id.listCities).adapter = adapter
        findViewById<Spinner>(R.id.listCities).onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {

                selectedCity = cities[position]

                Timber.d("=====> onItemSelected CITY position = $position selectedCity = ${selectedCity?.name}")

            }

            override fun onNothingSelected(parent: AdapterView<*>?) {
            }
        }
    }

    fun initTime() {
        Timber.d("======> initTime")

        // set hour list
        val hourItems = (0..23).map {
            // A spinner position equals its hour value (position 8 shows "08"); createAlert and
            // displayAlert rely on this.
            return@map String.format("%02d", it)
        }.toMutableList()
        val hourAdapter = ArrayAdapter(this, android.R.layout.simple_spinner_item, hourItems)
        hourAdapter.setDropDownViewResource(R.layout.dropdown_item)
        findViewById<Spinner>(R.id.listHours).adapter = hourAdapter
        // New alerts default to 08 for the hour; the minutes stay at position 0.
        findViewById<Spinner>(R.id.listHours).setSelection(8)

        // set minutes list
        val minuteItems = (0..59).map {
            return@map String.format("%02d", it)
        }.toMutableList()
        val minuteAdapter = ArrayAdapter(this, android.R.layout.simple_spinner_item, minuteItems)
        minuteAdapter.setDropDownViewResource(R.layout.dropdown_item)
        findViewById<Spinner>(R.id.listMinutes).adapter = minuteAdapter
    }


    // day of the week
    fun initDays() {
        Timber.d("======> initDays")
        val items = resources.getStringArray(R.array.weekdays).toMutableList()
        Timber.d("======> initDays dayNames = $items")
        val dataItems = items.map {
            // The id is the name's index plus one. indexOf finds the first match, so day names
            // must be distinct or two days would share an id.
            return@map EditAlertDataAdapter.Data(it, items.indexOf(it) + 1, false, EditAlertDataAdapter.DataType.DAY)
        }.toMutableList()
        val adapter = EditAlertDataAdapter(this, dataItems)
        findViewById<RecyclerView>(R.id.listDays).isNestedScrollingEnabled = true
        findViewById<RecyclerView>(R.id.listDays).adapter = adapter
        findViewById<RecyclerView>(R.id.listDays).layoutManager = GridLayoutManager(this, 2, RecyclerView.VERTICAL, false)

    }

    // pollens
    fun initPollens() {
        Timber.d("======> initPollens")

        val items = resources.getStringArray(R.array.pollens_translation).toMutableList()
        val dataItems = items.map {
            // The id is the 0-based index in pollens_translation, later used as the position in
            // Pollen.values().
            return@map EditAlertDataAdapter.Data(it, items.indexOf(it), false, EditAlertDataAdapter.DataType.POLLEN)
        }.toMutableList()

        Timber.d("======> initPollens first pollenItem id = ${dataItems[0].id}  name = ${dataItems[0].name}")
        Timber.d("======> AMBROISIES ordinal = ${Pollen.AMBROISIES.ordinal}")

        val adapter = EditAlertDataAdapter(this, dataItems)
        findViewById<RecyclerView>(R.id.listPollens).isNestedScrollingEnabled = true
        findViewById<RecyclerView>(R.id.listPollens).adapter = adapter
        findViewById<RecyclerView>(R.id.listPollens).layoutManager = GridLayoutManager(this, 2, RecyclerView.VERTICAL, false)

    }

    /**
     * Fills every picker from an existing alert; it expects init to have installed the adapters.
     */
    fun displayAlert(alert: Alert) {

        Timber.d("======> displayAlert alert = ${alert.toDebugString()}")

        findViewById<TextView>(R.id.selectedThresoldView).text = "${alert.thresold}"
        findViewById<SeekBar>(R.id.selectThresoldView).progress = alert.thresold

        Timber.d("======> alert selectedPollens = ${alert.pollens}")
        // retrieve pollen index
        val pollenTypes = Pollen.values().map { it.type }.toMutableList()
        Timber.d("======> pollenTypes (AMBROISIES) type 0 = ${pollenTypes[0]}")
        val selectedPollenIds = alert.pollens.map {
            // Converts each stored pollen type back to its enum position, the same id that
            // initPollens assigns. For example, the type of Pollen.values()[3] selects pollen item
            // 3, and an unknown type gives -1.
            val position = pollenTypes.indexOf(it)
            Timber.d("======> pollen selected = $it, position in Enum = $position")
            position
        }.toMutableList()

        Timber.d("======> alert selectedPollenIds = $selectedPollenIds")
        (findViewById<RecyclerView>(R.id.listPollens).adapter as EditAlertDataAdapter).setSelectedIds(selectedPollenIds)

        // select city

        Timber.d("======> alert selectedCity = ${alert.city.name ?: ""}")
        // If the city list has not arrived yet, the spinner has no adapter and no city is
        // preselected.
        findViewById<Spinner>(R.id.listCities).adapter?.run {
            findViewById<Spinner>(R.id.listCities).setSelection((this as ArrayAdapter<String>).getPosition(alert.city.name))
        }


        // day of the week
        Timber.d("======> displayAlert set selected days = ${alert.days}")
        // alert.days is passed as is because it holds the same 1-based day ids that
        // getSelectedDays saved.
        Timber.d("======> MyDayOfWeek MONDAY ordinal = ${MyDayOfWeek.MONDAY.ordinal}")
        (findViewById<RecyclerView>(R.id.listDays).adapter as EditAlertDataAdapter).setSelectedIds(alert.days)

        // time: hour
        val hourPosition = (0..23).toList().indexOf(alert.hour)
        // indexOf over 0..23 returns the hour itself, or -1 for a value outside that range.
        Timber.d("=======> hourPosition = $hourPosition alert.hour = ${alert.hour}")
        findViewById<Spinner>(R.id.listHours).setSelection(hourPosition)

        // time: minutes
        val minutesPosition = (0..59).toList().indexOf(alert.minutes)
        Timber.d("=======> minutePosition = $minutesPosition alert.minutes = ${alert.minutes}")
        findViewById<Spinner>(R.id.listMinutes).setSelection(minutesPosition)
    }

    /**
     * Installs the submit handler. Every check runs at click time, so it uses the latest nbAlerts
     * and the user's current update count.
     */
    fun setUpSubmitListener() {
        findViewById<Button>(R.id.submitView).setOnClickListener { view ->

            val alertId = getArgumentAlertId()
            val isEdition = alertId != -1

            // prevent user to have more than allowed alerts
            val nbLocalAlertUpdate = viewModel.getUser()?.nbAlertUpdate ?: 0
            val freeAlertLimit = nbFreeAlertWithoutPaying
            Timber.d("======> submitView click  nbFreeAlertWithoutPaying=$freeAlertLimit nbAlerts=$nbAlerts nbLocalAlertUpdate=$nbLocalAlertUpdate ")
            // Limits apply only when the paid alert option cannot be used. Adding is refused once
            // nbAlerts reaches nbFreeAlertWithoutPaying, and editing once the user's nbAlertUpdate
            // reaches maxFreeAlertUpdate. For example, with a free limit of 2 and 2 existing
            // alerts, tapping submit opens the shop dialog instead.
            if (!billingVM.canUsePaidAlertOption()) {
                if (!isEdition && nbAlerts >= freeAlertLimit) {
                    showDialogGoToShop(this, getString(R.string.alert_update_not_allowed))
                    return@setOnClickListener
                } else if (isEdition && nbLocalAlertUpdate >= maxFreeAlertUpdate) {
                    showDialogGoToShop(this, getString(R.string.alert_update_max_reached))
                    return@setOnClickListener
                }
            }


            // Disabled to block repeated taps while validating and saving; each early return below
            // and the save result re-enable it.
            view.isEnabled = false

            val selectedPollens = getSelectedPollens()
            if (selectedPollens.isEmpty()) {
                Toast.makeText(this, getString(R.string.alert_create_select_pollen), Toast.LENGTH_SHORT).show()
                view.isEnabled = true
                return@setOnClickListener
            }

            val selectedCity = getSelectedCity()
            if (selectedCity == null) {
                Toast.makeText(this, getString(R.string.alert_create_select_city), Toast.LENGTH_SHORT).show()
                view.isEnabled = true
                return@setOnClickListener
            }

            val selectedDays = getSelectedDays()
            if (selectedDays.isEmpty()) {
                Toast.makeText(this, getString(R.string.alert_create_select_day), Toast.LENGTH_SHORT).show()
                view.isEnabled = true
                return@setOnClickListener
            }

            // alertId is -1 for a new alert.
            val alert = createAlert(alertId, selectedCity, selectedPollens, selectedDays)
            Timber.d("======> addOrUpdateAlert alert = ${alert.toDebugString()}")

            // Only a completed result re-enables the button; loading updates leave it disabled.
            viewModel.addOrUpdateAlert(this, alert)
                .observe(this, Observer { op ->
                    op?.run {
                        if (isLoading) {
                            Timber.d("======> addOrUpdateAlert it.isLoading")
                        } else {
                            Timber.d("======> addOrUpdateAlert it.is NOT Loading")
                            if (isSuccess) {

                                if (isEdition) {
                                    // success message
                                    Toast.makeText(this@AlertEditActivity, getString(R.string.success_alert_edited), Toast.LENGTH_SHORT).show()

                                    // update user analytics info
                                    val user = viewModel.getUser()
                                    // Counts from the value read at click time, so each successful
                                    // edit raises the stored count by one.
                                    val nbAlertUpdate = nbLocalAlertUpdate + 1
                                    user.nbAlertUpdate = nbAlertUpdate
                                    // Saves the user with the new count, which the edit limit
                                    // above reads on later submits.
                                    UserManager.updateUser(user).subscribe()
                                    trackAlertUpdated(mFirebaseAnalytics, nbAlertUpdate)
                                } else {
                                    // success message
                                    Toast.makeText(this@AlertEditActivity, getString(R.string.success_alert_added), Toast.LENGTH_SHORT).show()
                                    trackAlertAdded(mFirebaseAnalytics, nbAlerts + 1)
                                }
                                // set the SQLite preference flag
                                this@AlertEditActivity.applicationContext.setPref { e -> e.putBoolean(PREF_IS_SQLITE_MIGRATION_NEEDED, true) }

                                onBackPressed()
                            } else {
                                Toast.makeText(this@AlertEditActivity, getString(R.string.error_loading_data), Toast.LENGTH_LONG).show()
                                // error
                            }
                            view.isEnabled = true
                        }
                    }
                })
        }
    }

    /**
     * Builds a new Alert from the current picker state. isActive is always set to true, so saving
     * an edited alert also activates it. Hour and minute come from spinner positions, which equal
     * their values (position 14 gives hour 14).
     */
    private fun createAlert(alertId: Int, city: City, pollens: MutableList<String>, days: List<Int>): Alert {
        val alert = Alert()
        alert.id = alertId
        alert.city = city
        alert.thresold = findViewById<SeekBar>(R.id.selectThresoldView).progress
        val pollenList = RealmList<String>()
        pollenList.addAll(pollens)
        alert.pollens = pollenList
        alert.isActive = true
        val dayList = RealmList<Int>()
        dayList.addAll(days)
        alert.days = dayList
        alert.hour = (0..23).toList()[findViewById<Spinner>(R.id.listHours).selectedItemPosition]
        alert.minutes = (0..59).toList()[findViewById<Spinner>(R.id.listMinutes).selectedItemPosition]
        Timber.d("======> createAlert alert=${alert.toDebugString()}")


        return alert
    }


    /**
     * Called by either adapter when a checkbox changes. It stores the state on the data item at
     * that position so getSelectedPollens and getSelectedDays see it, and ignores other data
     * types.
     */
    override fun onItemSelected(item: EditAlertDataAdapter.Data, position: Int, isChecked: Boolean) {
        when (item.type) {
            EditAlertDataAdapter.DataType.POLLEN -> {
                (findViewById<RecyclerView>(R.id.listPollens).adapter as EditAlertDataAdapter).getAll()[position].isSelected = isChecked
            }

            EditAlertDataAdapter.DataType.DAY -> {
                (findViewById<RecyclerView>(R.id.listDays).adapter as EditAlertDataAdapter).getAll()[position].isSelected = isChecked
            }
            else -> {}
        }
    }

}
