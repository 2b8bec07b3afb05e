/*
 * Shows a dialog form for editing one widget's style: switches for the logo and city name, plus
 * spinners for text color and text size. The widget id, city id and size come from the fragment
 * arguments, and the id picks the preference key under which the style is stored as JSON. initForm
 * runs from onViewCreated once the view exists; it fills the spinners, loads any saved style and
 * mirrors it into the controls. Spinner listeners write color and size into the shared widgetStyle
 * as the user picks, and submit adds the switch states, saves the JSON, refreshes the widget and
 * closes the dialog.
 */
package alerte.pollen.widget

import alerte.pollen.R
import alerte.pollen.common.BaseFragment
import alerte.pollen.utils.getPref
import alerte.pollen.utils.setPref

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.Spinner

import androidx.appcompat.widget.SwitchCompat

import timber.log.Timber

class DialogWidgetStyleFragment: BaseFragment<ForecastWidgetsActivity>() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Timber.d("====> onCreate")
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        super.onCreateView(inflater, container, savedInstanceState)
        return inflater.inflate(R.layout.frag_dialog_widget_style, null)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initForm()
    }

    /**
     * Returns -1 when there are no arguments or no id, and initForm then skips loading a stored
     * style.
     */
    fun getWidgetId(): Int {
        return arguments?.getInt(EXTRA_WIDGET_ID, -1) ?: -1
    }

    fun getWidgetCityId(): String {
        return arguments?.getString(EXTRA_WIDGET_CITY_ID, "") ?: ""
    }

    /**
     * Compares the argument text with each enum constant's toString, so an empty or unknown value
     * gives null, and submit then saves the style without refreshing the widget.
     */
    fun getWidgetSize(): WidgetSize? {
        val widgetSize = arguments?.getString(EXTRA_WIDGET_SIZE, "") ?: ""
        if(widgetSize == WidgetSize.BIG.toString()) {
            return WidgetSize.BIG
        }
        if(widgetSize == WidgetSize.SMALL.toString()) {
            return WidgetSize.SMALL
        }
        return null
    }

    fun initForm() {
        Timber.d("====> initForm")
        // This is a var because a saved style may replace it below; the listeners and the submit
        // handler capture the variable itself rather than the first object, so they see the
        // replacement.
        var widgetStyle: WidgetStyle = WidgetStyle()
        val widgetId = getWidgetId()
        // For example, id 7 gives the prefix followed by "7", and a missing id gives the prefix
        // followed by "-1".
        val widgetKey = WIDGET_FORECAST_STYLE_PREFIX+widgetId
        Timber.d("====> widgetId="+widgetId+" prefWidgetKey="+widgetKey)
        context?.let {context ->
            val colorListAdapter = ArrayAdapter(context, R.layout.dropdown_item, getWidgetColors())
            colorListAdapter.setDropDownViewResource(R.layout.dropdown_item)
            requireView().findViewById<Spinner>(R.id.widgetColorList).adapter = colorListAdapter
            // Each pick writes the color at the same position in getWidgetColors into widgetStyle,
            // so the adapter and this lookup must use the same list order.
            requireView().findViewById<Spinner>(R.id.widgetColorList).onItemSelectedListener = object : android.widget.AdapterView.OnItemSelectedListener {
                override fun onItemSelected(parent: android.widget.AdapterView<*>?, view: android.view.View?, position: Int, id: Long) {
                    widgetStyle.textColor = getWidgetColors()[position].color
                    Timber.d("====> position="+position+" widgetStyle.textColor="+widgetStyle.textColor)
                }
                override fun onNothingSelected(parent: android.widget.AdapterView<*>?) {
                }
            }

            val sizeListAdapter = ArrayAdapter(context, R.layout.dropdown_item, getWidgetTextSizes())
            sizeListAdapter.setDropDownViewResource(R.layout.dropdown_item)
            requireView().findViewById<Spinner>(R.id.widgetSizeList).adapter = sizeListAdapter
            requireView().findViewById<Spinner>(R.id.widgetSizeList).onItemSelectedListener = object : android.widget.AdapterView.OnItemSelectedListener {
                override fun onItemSelected(parent: android.widget.AdapterView<*>?, view: android.view.View?, position: Int, id: Long) {
                    widgetStyle.textSize = getWidgetTextSizes()[position].size
                    Timber.d("====> position="+position+" widgetStyle.textSize="+widgetStyle.textSize)
                }
                override fun onNothingSelected(parent: android.widget.AdapterView<*>?) {
                }
            }

            // A blank stored string leaves the default WidgetStyle in place.
            if(widgetId != -1 && context.getPref().contains(widgetKey)) {
                val widgetStyleJson = context.getPref().getString(widgetKey, "")
                Timber.d("====> widgetStyleJson="+widgetStyleJson)
                if (!widgetStyleJson.isNullOrBlank()) {
                    widgetStyle = WidgetStyle.fromJson(widgetStyleJson)
                }
            }
        }

        Timber.d("====> apply current style to form widgetStyle="+widgetStyle)
        requireView().findViewById<SwitchCompat>(R.id.switchLogoVisible).isChecked = widgetStyle.isLogoVisible
        requireView().findViewById<SwitchCompat>(R.id.switchCityNameVisible).isChecked = widgetStyle.isCityNameVisible
        Timber.d("====> getWidgetColors().indexOfFirst=" + getWidgetColors().indexOfFirst {it.color == widgetStyle.textColor})
        Timber.d("====> getWidgetTextSizes().indexOfFirst=" + getWidgetTextSizes().indexOfFirst {it.size == widgetStyle.textSize})
        // If the stored value is not in the list, indexOfFirst gives -1 and max turns it into 0,
        // so the first entry is shown; once the listener fires, that entry's value replaces the
        // one in widgetStyle.
        requireView().findViewById<Spinner>(R.id.widgetColorList).setSelection(Integer.max(0, getWidgetColors().indexOfFirst {it.color == widgetStyle.textColor}))
        requireView().findViewById<Spinner>(R.id.widgetSizeList).setSelection(Integer.max(0, getWidgetTextSizes().indexOfFirst {it.size == widgetStyle.textSize}))


        // The spinner values are already in widgetStyle through the listeners, so only the switch
        // states are read here, at the moment of the click.
        requireView().findViewById<Button>(R.id.widgetStyleSubmit).setOnClickListener {
            widgetStyle.isLogoVisible = requireView().findViewById<SwitchCompat>(R.id.switchLogoVisible).isChecked
            widgetStyle.isCityNameVisible = requireView().findViewById<SwitchCompat>(R.id.switchCityNameVisible).isChecked
            Timber.d("====> save style to pref widgetStyle="+widgetStyle)
            context?.let { context ->
                context.setPref { e ->
                    e.putString(widgetKey, widgetStyle.toJson())
                }
                val widgetSize = getWidgetSize()
                if(widgetSize != null) {
                    Timber.d("====> widgetSize="+widgetSize)
                    // The refresh runs only after the new JSON has been written, so the update can
                    // read the saved style.
                    triggerWidgetUpdate(context, getWidgetCityId(), widgetId, widgetSize)
                }
            }
            // The dialog is closed through the host activity, which is cast to
            // ForecastWidgetsActivity.
            activity?.let {
                (it as ForecastWidgetsActivity).closeDialog()
            }
        }
    }
}
