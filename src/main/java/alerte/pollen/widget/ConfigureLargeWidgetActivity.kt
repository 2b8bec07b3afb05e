/*
 * Large widget configuration screen, giving the base activity its own preference key prefix and
 * the large layout.
 */
package alerte.pollen.widget

import alerte.pollen.R

const val WIDGET_FORECAST_PREFIX_LARGE = "AP_WIDGET_FORECAST_LARGE_"
class ConfigureLargeWidgetActivity : BaseConfigureWidgetActivity() {

    override fun getWidgetPrefix(): String {
        return WIDGET_FORECAST_PREFIX_LARGE
    }

    override fun getWidgetLayoutId(): Int {
        return R.layout.widget_large
    }
}
