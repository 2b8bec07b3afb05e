/*
 * Supplies the large widget's layout and the large preference prefix, which the widget list uses
 * for BIG widgets.
 */
package alerte.pollen.widget

import alerte.pollen.R

class ProviderWidgetLarge : BaseProviderWidget() {
    override fun getWidgetLayoutId(): Int {
        return R.layout.widget_large
    }

    override fun getWidgetPrefix(): String {
        return WIDGET_FORECAST_PREFIX_LARGE
    }
}
