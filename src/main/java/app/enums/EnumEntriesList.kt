/*
 * Exposes an enum's entries array as a read-only list. Its lookups read the single slot at the
 * element's ordinal instead of scanning, and compare by identity.
 */
package app.enums

import java.io.Serializable

class EnumEntriesList<E : Enum<E>>(private val entries: Array<E>) : AbstractList<E>(), EnumEntries<E>, Serializable {

    override val size: Int get() = entries.size

    override fun get(index: Int): E {
        if (index < 0 || index >= entries.size) {
            throw IndexOutOfBoundsException("index: $index, size: ${entries.size}")
        }
        return entries[index]
    }

    override fun indexOf(element: E): Int = indexOfEntry(element)

    override fun lastIndexOf(element: E): Int = lastIndexOfEntry(element)

    override fun contains(element: E): Boolean = containsEntry(element)

    // An entry belongs to this list only if it sits at its own ordinal.
    private fun containsEntry(element: E): Boolean {
        val ordinal = element.ordinal
        return entries.getOrNull(ordinal) === element
    }

    private fun indexOfEntry(element: E): Int {
        val ordinal = element.ordinal
        // For example, an entry with ordinal 2 gives 2 when entries[2] is that same object, and -1
        // if the array is shorter or holds another object there.
        return if (entries.getOrNull(ordinal) === element) ordinal else -1
    }

    private fun lastIndexOfEntry(element: E): Int = indexOf(element)
}
