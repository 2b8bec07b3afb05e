/*
 * Stores a single Realm user record, with id defaulting to 1, the saved cities (read by Gson from
 * "cities") and an nbAlertUpdate counter.
 */
package alerte.pollen.domain.entities

import com.google.gson.annotations.SerializedName
import io.realm.RealmList
import io.realm.RealmObject
import io.realm.annotations.PrimaryKey

open class User : RealmObject() {
    @PrimaryKey var id: Int = 1
    @SerializedName("cities") var cities: RealmList<City> = RealmList()
    var nbAlertUpdate: Int = 0

    override fun toString(): String {
        return "User(id=$id, cities=$cities" +
                " nbAlertUpdate=$nbAlertUpdate" +
                ")"
    }
}
