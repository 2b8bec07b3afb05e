/*
 * Supplies the small widget's layout and the small preference prefix, which the widget list uses
 * for SMALL widgets.
 */
package alerte.pollen.widget

import alerte.pollen.R

class ProviderWidgetSmall : BaseProviderWidget() {
    override fun getWidgetLayoutId(): Int {
        return R.layout.widget_small
    }

    override fun getWidgetPrefix(): String {
        return WIDGET_FORECAST_PREFIX_SMALL
    }
}
