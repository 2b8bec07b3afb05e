/*
 * Shows country names in a RecyclerView, each row pairing a name with the flag for the code at the
 * same index in countriesCodes. Rows find that index by looking their name up in countries, for
 * both the flag and the click reported to the listener.
 */
package alerte.pollen.searchCity

import alerte.pollen.R
import alerte.pollen.common.BaseViewHolder
import alerte.pollen.utils.getFlagForCountry

import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.annotation.LayoutRes
import androidx.recyclerview.widget.RecyclerView

/**
 * Names and codes are paired by index, so countriesCodes needs an entry for each name.
 */
class CountryAdapter(
    val countries: List<String>,
    val countriesCodes: List<String>,
    val listener: CountrySelectedListener
) : RecyclerView.Adapter<CountryAdapter.ViewHolder>() {

    interface CountrySelectedListener{
        fun onCountrySelected(position: Int)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.performBind(countries[position], position)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder
        = ViewHolder(parent, viewType)

    inner class ViewHolder(parent: ViewGroup, @LayoutRes layoutRes: Int) :
        BaseViewHolder<String>(parent, layoutRes){
            val countryName: TextView = itemView.findViewById(R.id.country_name)
            val countryFlag: ImageView = itemView.findViewById(R.id.country_flag)

        override fun onBind(item: String, position: Int) {
            countryName.text = item

            // With duplicate names indexOf returns the first match, so every duplicate shows the
            // first one's flag.
            val imageId = getFlagForCountry( countriesCodes[countries.indexOf(item)])
            // Without a flag resource the image view is cleared, so a recycled row shows no other
            // country's flag.
            if (imageId != null) {
                countryFlag.setImageResource(imageId)
            } else {
                countryFlag.setImageDrawable(null)
            }
        }

        override fun onClick(v: View) {
            listener.let {
                // Reports indexOf of the bound name, not the holder's adapter position.
                it.onCountrySelected( countries.indexOf(data))
            }
        }
    }

    override fun getItemCount(): Int = countries.size

    /**
     * The layout id serves as the view type, which onCreateViewHolder hands to ViewHolder as its
     * layoutRes.
     */
    override fun getItemViewType(position: Int): Int = R.layout.item_search_country
}
