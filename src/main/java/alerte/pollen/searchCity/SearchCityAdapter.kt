/*
 * Holds the city search results shown by SearchCityActivity, which fills the list through addAll
 * or clear. Each of these calls refreshes the whole list with notifyDataSetChanged. Every row uses
 * R.layout.item_search_city, which getItemViewType returns and onCreateViewHolder passes on to
 * BaseViewHolder as viewType. BaseViewHolder's performBind leads to onBind, which shows the city,
 * its area and its country name. A tap sends the held city back to the activity's onCityClicked.
 */
package alerte.pollen.searchCity

import alerte.pollen.R
import alerte.pollen.common.BaseViewHolder
import alerte.pollen.domain.entities.City
import alerte.pollen.utils.countryName

import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

class SearchCityAdapter(
    val activity: SearchCityActivity,
    val cities: MutableList<City>
) : RecyclerView.Adapter<SearchCityAdapter.ViewHolder>() {

    fun clear() {
        cities.clear()
        notifyDataSetChanged()
    }

    /**
     * Clears first, so each call replaces the rows instead of appending to them.
     */
    fun addAll(items: List<City>) {
        cities.clear()
        cities.addAll(items)
        notifyDataSetChanged()
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.performBind(cities[position], position)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        return ViewHolder(parent, viewType)
    }

    override fun getItemCount(): Int {
        return cities.size
    }

    override fun getItemViewType(position: Int): Int {
        return R.layout.item_search_city
    }

    inner class ViewHolder(parent: ViewGroup, viewType: Int) :
        BaseViewHolder<City>(parent, viewType) {

        val cityName: TextView = itemView.findViewById(R.id.city_name)
        val countryName: TextView = itemView.findViewById(R.id.country_name)

        override fun onBind(item: City, position: Int) {
            // For example, name "Lyon" and area "Rhône" give "Lyon (Rhône)".
            cityName.text = String.format("%s (%s)", item.name, item.cityArea)
            countryName.text = countryName(item.country)
        }

        override fun onClick(v: View) {
            // data is the City held by BaseViewHolder; a null value reaches onCityClicked, which
            // ignores it.
            this@SearchCityAdapter.activity.onCityClicked(data)
        }
    }
}
