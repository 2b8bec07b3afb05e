/*
 * Persists a city as a Realm record keyed by id, with coordinates kept as strings, and lets it
 * pass between components as a Parcelable. writeToParcel writes the six fields in a fixed order,
 * and the Parcel constructor, reached through CREATOR, reads them back in that same order. equals
 * and hashCode cover all six fields, while toString yields only the name.
 */
package alerte.pollen.domain.entities

import android.os.Parcel
import android.os.Parcelable
import io.realm.RealmObject
import io.realm.annotations.PrimaryKey

/**
 * Every parameter has a default, so Kotlin also emits a no-argument constructor, which Realm uses
 * to create instances.
 */
open class City(
    @PrimaryKey var id: String = "",
    var name : String = "",
    var cityArea : String = "",
    var latitude : String = "",
    var longitude : String = "",
    var country : String = "",
) : RealmObject(), Parcelable {

    /**
     * Reads id, name, cityArea, latitude, longitude and country in writeToParcel's order, and a
     * null string becomes "". Reordering either side alone would shift values into the wrong
     * fields.
     */
    constructor(source: Parcel) : this(
        source.readString()?:"",
        source.readString()?:"",
        source.readString()?:"",
        source.readString()?:"",
        source.readString()?:"",
        source.readString()?:""
    )

    override fun writeToParcel(dest: Parcel, flags: Int) = with(dest) {
        writeString(id)
        writeString(name)
        writeString(cityArea)
        writeString(latitude)
        writeString(longitude)
        writeString(country)
    }

    override fun describeContents() = 0

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        // Requires the exact same runtime class, so an instance of any subclass never equals a
        // plain City.
        if (javaClass != other?.javaClass) return false

        other as City

        if (id != other.id) return false
        if (name != other.name) return false
        if (cityArea != other.cityArea) return false
        if (latitude != other.latitude) return false
        if (longitude != other.longitude) return false
        if (country != other.country) return false

        return true
    }

    override fun hashCode(): Int {
        // Combines the same six fields that equals compares, so equal cities always share a hash.
        var result = id.hashCode()
        result = 31 * result + name.hashCode()
        result = 31 * result + cityArea.hashCode()
        result = 31 * result + latitude.hashCode()
        result = 31 * result + longitude.hashCode()
        result = 31 * result + country.hashCode()
        return result
    }

    /**
     * Gives just the name, for example "Lyon", so toDebugString is the way to see every field.
     */
    override fun toString(): String {
        return name
    }

    fun toDebugString(): String {
        return "City(id='$id', name='$name', cityArea='$cityArea', latitude='$latitude', longitude='$longitude', country='$country')"
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<City> = object : Parcelable.Creator<City> {
            override fun createFromParcel(source: Parcel): City {
                return City(source)
            }

            override fun newArray(size: Int): Array<City?> {
                return arrayOfNulls(size)
            }
        }
    }
}
