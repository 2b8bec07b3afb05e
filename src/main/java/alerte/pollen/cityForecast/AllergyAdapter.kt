/*
 * Lists pollen types with their levels in a RecyclerView, one row per entry of the given map.
 * onBindViewHolder takes the key at the row position in the map's key iteration order, wraps its
 * localized name and value in an Allergy, and passes it to the holder through performBind, which
 * leads to onBind setting the text and the PollenLevel gauge. A row click finds the key at the
 * holder's adapter position the same way and hands its type to the listener.
 */
package alerte.pollen.cityForecast

import alerte.pollen.R
import alerte.pollen.common.BaseViewHolder
import alerte.pollen.custom.views.PollenLevel
import alerte.pollen.domain.enums.Pollen
import alerte.pollen.utils.PollenUtil.localizedName
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView

class AllergyAdapter(val pollenTypeClickListener: PollenTypeClickListener,val allergies:Map<Pollen, Int>) :
    RecyclerView.Adapter<AllergyAdapter.ViewHolder>() {

    data class Allergy(val name: String, val value: Int)

    inner class ViewHolder(parent: ViewGroup, viewType: Int) :
        BaseViewHolder<Allergy>(parent, viewType) {

        val name : TextView = itemView.findViewById(R.id.name)
        val pollenLevel : PollenLevel = itemView.findViewById(R.id.pollenLevel)

        override fun onClick(v: View) {
            // The key is found by walking the key set, so this row and the bound row refer to the
            // same pollen only while the map keeps its iteration order.
            pollenTypeClickListener.onPollenTypeClicked(allergies.keys.elementAt(adapterPosition).type)
        }

        override fun onBind(item: Allergy, position: Int) {
            this.name.text = item.name
            this.pollenLevel.setLevel(item.value)
        }
    }


    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        return ViewHolder(parent, viewType)
    }

    override fun getItemCount(): Int {
        return allergies.size
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val key = allergies.keys.elementAt(position)
        val item = Allergy(key.localizedName(), allergies[key]!!)
        holder.performBind(item, position)
    }

    override fun getItemViewType(position: Int): Int {
        // The layout id serves as the view type, and onCreateViewHolder passes it to ViewHolder
        // and on to BaseViewHolder.
        return R.layout.item_allergy
    }
}
