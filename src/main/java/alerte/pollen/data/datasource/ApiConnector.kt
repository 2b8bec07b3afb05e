/*
 * Lazily creates both API versions from the shared RetrofitConnector on first use, then reuses
 * them.
 */
package alerte.pollen.data.datasource

import alerte.pollen.data.api.v1.Api
import alerte.pollen.data.common.RetrofitConnector

object ApiConnector {

    val apiV1: Api by lazy {RetrofitConnector.get().create(Api::class.java) }

    val apiV2: alerte.pollen.data.api.v2.Api by lazy {  RetrofitConnector.get().create(alerte.pollen.data.api.v2.Api::class.java) }

}
