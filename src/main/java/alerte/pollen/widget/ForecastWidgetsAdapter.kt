/*
 * Shows ForecastWidget rows from the mutable list it is given, with one row layout for every
 * position, and sends taps back to the listener. addAll replaces the contents, while clear and
 * remove shrink them; each change is followed by notifyDataSetChanged, which redraws every row.
 */
package alerte.pollen.widget

import alerte.pollen.R
import alerte.pollen.common.BaseViewHolder

import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import timber.log.Timber

class ForecastWidgetsAdapter(
    protected val view: ForecastWidgetItemListener,
    protected val items: MutableList<ForecastWidget>
) : RecyclerView.Adapter<ForecastWidgetsAdapter.ViewHolder>() {

    fun clear() {
        items.clear()
        notifyDataSetChanged()
    }

    /**
     * The caller's elements are copied into items after clearing, so the list is replaced rather
     * than appended to.
     */
    fun addAll(items: MutableList<ForecastWidget>) {
        this.items.clear()
        this.items.addAll(items)
        notifyDataSetChanged()
    }

    /**
     * removeAt throws for a position outside 0 until the list size.
     */
    fun remove(position: Int) {
        items.removeAt(position)
        notifyDataSetChanged()
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.performBind(items[position], position)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        return ViewHolder(parent, viewType)
    }

    override fun getItemCount(): Int {
        return items.size
    }

    /**
     * The layout resource id serves as the view type and reaches the holder through
     * onCreateViewHolder.
     */
    override fun getItemViewType(position: Int): Int {
        return R.layout.item_forecast_widget
    }

    inner class ViewHolder(parent: ViewGroup, viewType: Int) :
        BaseViewHolder<ForecastWidget>(parent, viewType) {

        val city: TextView = itemView.findViewById(R.id.widgetCity)
        val size: TextView = itemView.findViewById(R.id.widgetSize)

        /**
         * Both labels are read once per holder instead of on every bind.
         */
        val large = itemView.context.getString(R.string.big)
        val small = itemView.context.getString(R.string.small)

        override fun onBind(item: ForecastWidget, position: Int) {
            Timber.d("=====> onBind position = $position alert = $item")
            city.text = "Widget - ${item.city.name.capitalize()}"
            // Any size other than BIG gets the small label.
            size.text = "${itemView.context.getString(R.string.size)}: ${if (item.size == WidgetSize.BIG) large else small}"
        }

        override fun onClick(v: View) {
            // When the holder has no bound data the tap is ignored.
            data?.let {
                view.onClickForecastWidget(it)
            }
        }
    }
}
