/*
 * Lists selectable pollens, days or cities as rows with a checkbox, backed by a mutable list that
 * the adapter keeps and exposes through getAll. Callers fill the list with addAll and then mark
 * choices with setSelectedIds. That method rewrites each item's flag from its position and reloads
 * the list. Checkbox changes are reported to the listener together with the row's item and
 * position.
 */
package alerte.pollen.alerts

import alerte.pollen.R
import alerte.pollen.common.BaseViewHolder

import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

class EditAlertDataAdapter (
        protected val view: DataListener,
        protected val items: MutableList<Data>,
): RecyclerView.Adapter<EditAlertDataAdapter.ViewHolder>() {

    fun clear() {
        items.clear()
        notifyDataSetChanged()
    }

    fun addAll(items: List<Data>) {
        this.items.clear()
        this.items.addAll(items)
        notifyDataSetChanged()
    }

    fun remove(position: Int) {
        items.removeAt(position)
        notifyDataSetChanged()
    }

    fun setSelectedIds(selectedIds: List<Int>) {
        // The mapped list is built before addAll clears items and holds the same Data objects, so
        // the updated flags survive the clear. For example, a DAY row at index 0 is selected when
        // selectedIds holds 1, while a POLLEN row at index 0 needs 0. The id stored in each Data
        // is not consulted.
        addAll(items.mapIndexed { index, data ->
            // Day ids are 1-based, other ids match the position
            if(data.type == DataType.DAY) {
                data.isSelected = (selectedIds.indexOf(index + 1) != -1)
            } else {
                data.isSelected = selectedIds.contains(index)
            }
            data
        })
    }

    fun getAll() = items

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = ViewHolder(parent, viewType)

    override fun getItemCount(): Int = items.size

    override fun onBindViewHolder(holder: ViewHolder, position: Int) = holder.performBind(items[position], position)

    override fun getItemViewType(position: Int): Int = R.layout.item_data_pollen

    inner class ViewHolder (parent: ViewGroup, viewType: Int) : BaseViewHolder<Data>(parent, viewType) {

        val nameView : TextView = itemView.findViewById(R.id.nameView)
        val checkboxView : CheckBox = itemView.findViewById(R.id.checkboxView)

        override fun onBind(item: Data, position: Int) {
            nameView.text = item.name

            // The listener is replaced before isChecked is restored, so a recycled checkbox
            // reports this row's item. Restoring a state that differs from the box's current one
            // then calls onItemSelected for this item.
            checkboxView.setOnCheckedChangeListener { buttonView, isChecked ->
                view.onItemSelected(item, position, isChecked)
            }
            checkboxView.isChecked = item.isSelected
        }

        override fun onClick(v: View) {

        }
    }

    /**
     * The fields are vars because setSelectedIds updates isSelected in place.
     */
    data class Data(
            var name: String,
            var id: Int,
            var isSelected: Boolean,
            var type: DataType
    )

    interface DataListener {
        fun onItemSelected(item: Data, position: Int, isChecked: Boolean)
    }

    enum class DataType {
        POLLEN, DAY, CITY
    }

}
