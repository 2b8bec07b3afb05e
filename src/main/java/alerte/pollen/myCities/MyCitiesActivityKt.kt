/*
 * Holds the tag string constant named for MyCitiesActivity.
 */
@file:JvmName("MyCitiesActivityKt")

package alerte.pollen.myCities

val TAG_MyCitiesActivity = "MyCitiesActivity"
