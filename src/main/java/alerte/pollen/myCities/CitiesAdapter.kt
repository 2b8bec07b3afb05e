/*
 * Displays a list of City objects in a RecyclerView, one row per entry, using a list owned by the
 * caller and changed in place. Each row shows the city name. Taps on the row and on its more icon
 * are passed to the MyCitiesView, which decides what happens.
 */
package alerte.pollen.myCities

import alerte.pollen.R
import alerte.pollen.common.BaseViewHolder
import alerte.pollen.domain.entities.City

import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

/**
 * cities is the caller's own list, so clear, addAll and remove also change it for whoever passed
 * it in.
 */
class CitiesAdapter(val view : MyCitiesView, val cities: MutableList<City>) : RecyclerView.Adapter<CitiesAdapter.ViewHolder> () {


    fun clear() {
        cities.clear()
        notifyDataSetChanged()
    }

    /**
     * Replaces rather than appends: the list is emptied before the items are copied in.
     */
    fun addAll(items: List<City>) {
        cities.clear()
        cities.addAll(items)
        notifyDataSetChanged()
    }

    fun remove(position: Int) {
        cities.removeAt(position)
        notifyDataSetChanged()
    }


    override fun onBindViewHolder(holder: ViewHolder, position: Int) = holder.performBind(cities[position], position)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        return ViewHolder(parent, viewType)
    }

    override fun getItemCount(): Int {
        return cities.size
    }

    /**
     * Every row uses one layout, and its resource id is also the viewType handed to
     * BaseViewHolder.
     */
    override fun getItemViewType(position: Int): Int {
        return R.layout.item_city
    }

    /**
     * Inner so each row can reach the adapter's view.
     */
    inner class ViewHolder(parent: ViewGroup, viewType: Int) :
        BaseViewHolder<City>(parent, viewType) {


        val name: TextView = itemView.findViewById<TextView>(R.id.name)
        val ctaMore: ImageView = itemView.findViewById<ImageView>(R.id.ctaMore)

        override fun onBind(item: City, position: Int) {
            name.text = item.name

            ctaMore.setOnClickListener {
                view.showMenuOptions(it, item)
            }
        }

        override fun onClick(v: View) {
            view.onCityClicked(data as City)
        }
    }


}
