/*
 * Wraps an enum's entries array in an EnumEntriesList.
 */
package app.enums

fun <E : Enum<E>> enumEntries(entries: Array<E>): EnumEntries<E> = EnumEntriesList(entries)
