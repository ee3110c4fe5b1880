/*
 * Thin pass-through from mechanic operations to the mechanic API. Each call, whether it fetches a
 * mechanic by id, updates one or adds one, returns the API's Single<ShelterUser> unchanged, with
 * no caching or validation here.
 */
package app.tier.shelter2.repository

import app.tier.shelter2.datasource.MechanicApiDataSource
import app.tier.shelter2.model.ShelterUser
import io.reactivex.Single

class MechanicRepository(private val api: MechanicApiDataSource) {

    fun getMechanic(id: Int): Single<ShelterUser> {
        return api.getMechanic(id)
    }

    fun updateMechanic(
        id: Int,
        name: String,
        warehouseId: Int,
        email: String,
        status: ShelterUser.State,
        duration: Int
    ): Single<ShelterUser> {
        return api.updateMechanic(
            id,
            name,
            warehouseId,
            email,
            status,
            duration
        )
    }

    /**
     * Unlike updateMechanic, this takes no id or status; the created user comes back from the API.
     */
    fun addMechanic(
        name: String,
        warehouseId: Int,
        email: String,
        duration: Int
    ): Single<ShelterUser> {
        return api.addMechanic(
            name,
            warehouseId,
            email,
            duration
        )
    }
}
