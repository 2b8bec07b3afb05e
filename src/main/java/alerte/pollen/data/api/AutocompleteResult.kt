package alerte.pollen.data.api

import com.google.gson.annotations.SerializedName

/**
 * Reply of the autocomplete endpoint: how many matches there are and the matches themselves.
 */
class AutocompleteResult<T>(
    @SerializedName("count")
    val count: Int,
    @SerializedName("results")
    val results: List<T>,
)
