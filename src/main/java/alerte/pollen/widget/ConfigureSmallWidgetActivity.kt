/*
 * Small widget configuration screen, giving the base activity its own preference key prefix and
 * the small layout.
 */
package alerte.pollen.widget

import alerte.pollen.R

const val WIDGET_FORECAST_PREFIX_SMALL = "AP_WIDGET_FORECAST_SMALL_"
class ConfigureSmallWidgetActivity : BaseConfigureWidgetActivity() {

    override fun getWidgetPrefix(): String {
        return WIDGET_FORECAST_PREFIX_SMALL
    }

    override fun getWidgetLayoutId(): Int {
        return R.layout.widget_small
    }
}
