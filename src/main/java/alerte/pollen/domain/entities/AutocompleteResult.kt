/*
 * Pairs a search text with the results found for it.
 */
package alerte.pollen.domain.entities

data class AutocompleteResult<T>(
        val search: String,
        val results: List<T>
)
