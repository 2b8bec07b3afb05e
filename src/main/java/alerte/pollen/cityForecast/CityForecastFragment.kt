package alerte.pollen.cityForecast

import android.os.Bundle
import timber.log.Timber

val TAG_CityForecastFragment: String = "CityForecastFragment"
val VIEWPAGER_POSITION:String = "view_pager_position_extra"

/**
 * The position goes into the arguments bundle under VIEWPAGER_POSITION, so it survives fragment
 * recreation.
 */
fun newCityForecastFragmentInstance(position: Int): CityForecastFragment {

    Timber.d("======> newCityForecastFragmentInstance position $position ")

    val fragment = CityForecastFragment()
    val args = Bundle()
    args.putInt(VIEWPAGER_POSITION,position)
    fragment.arguments = args
    return fragment
}
