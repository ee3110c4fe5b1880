/*
 * Wraps a Retrofit-built HTTP API for mechanic accounts in methods that return RxJava Singles.
 * Each Single is subscribed on the io scheduler, so the network call runs off the subscriber's
 * thread. Listing fetches raw per-warehouse records and converts each one into a ShelterUser tied
 * to the requested warehouse. Single fetch and upsert return ShelterUser straight from the
 * response. Add and update share one PUT endpoint and differ only in whether an id is sent. Delete
 * reports any error to the crash tracker and then turns it into false.
 */
package app.tier.shelter2.datasource

import app.tier.shelter2.model.ShelterUser
import app.tier.shelter2.model.Warehouse
import app.tier.shelter2.utils.crashtracker.CrashTracker

import io.reactivex.Single
import io.reactivex.schedulers.Schedulers

import okhttp3.ResponseBody

import org.threeten.bp.OffsetDateTime

import retrofit2.Retrofit
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.PUT
import retrofit2.http.Path

class MechanicApiDataSource(
    retrofit: Retrofit,
    private val crashTracker: CrashTracker,
) {
    private val api = retrofit.create(MechanicApi::class.java)

    /**
     * Each record is converted with the warehouse passed in, not the response's warehouseName.
     * Every returned user therefore has a one-element warehouses list and an activeWarehouseId
     * equal to warehouse.id.
     */
    fun getMechanics(warehouse: Warehouse): Single<List<ShelterUser>> =
        api
            .getMechanics(warehouse.id)
            .map { mechanics -> mechanics.map { it.toShelterUser(warehouse) } }
            .subscribeOn(Schedulers.io())

    fun getMechanic(id: Int): Single<ShelterUser> =
        api
            .getMechanic(id)
            .subscribeOn(Schedulers.io())

    /**
     * The request carries only warehouseId as the warehouse list, and duration is sent as
     * accessDays.
     */
    fun updateMechanic(
        id: Int,
        name: String,
        warehouseId: Int,
        email: String,
        status: ShelterUser.State,
        duration: Int,
    ): Single<ShelterUser> =
        api
            .upsertMechanic(
                MechanicUpsertRequest(
                    id = id,
                    name = name,
                    warehouseIds = listOf(warehouseId),
                    email = email,
                    status = status.state,
                    accessDays = duration,
                ),
            ).subscribeOn(Schedulers.io())

    /**
     * Sends a null id to the same upsert endpoint that updateMechanic uses, with the status fixed
     * to ACTIVE.
     */
    fun addMechanic(
        name: String,
        warehouseId: Int,
        email: String,
        duration: Int,
    ): Single<ShelterUser> =
        api
            .upsertMechanic(
                MechanicUpsertRequest(
                    id = null,
                    name = name,
                    warehouseIds = listOf(warehouseId),
                    email = email,
                    status = ShelterUser.State.ACTIVE.state,
                    accessDays = duration,
                ),
            ).subscribeOn(Schedulers.io())

    /**
     * Any response body maps to true. Errors are first passed to the crash tracker and then
     * replaced by false, so subscribers see false and never an error signal.
     */
    fun deleteMechanic(id: Int): Single<Boolean> {
        return api
            .deleteMechanic(id)
            .subscribeOn(Schedulers.io())
            .map { true }
            .doOnError { crashTracker.recordException(it) }
            .onErrorReturnItem(false)
    }

    /**
     * Shape of each element returned by the warehouse listing endpoint. warehouseName is not read
     * during conversion.
     */
    private data class Mechanic(
        val userId: Int,
        val userName: String,
        val userEmail: String,
        val userStatus: String,
        val warehouseName: String,
        var accessExpiry: OffsetDateTime?,
        var lastAccess: OffsetDateTime?,
    ) {
        /**
         * Builds a fresh Warehouse copying the fields of the one passed in. The status lookup uses
         * first, which throws NoSuchElementException if userStatus matches no State's state value.
         * That exception fails the mapping and so the whole getMechanics Single.
         */
        fun toShelterUser(warehouse: Warehouse) =
            ShelterUser(
                id = userId,
                fullName = userName,
                email = userEmail,
                warehouses = listOf(
                    Warehouse(
                        id = warehouse.id,
                        name = warehouse.name,
                        address = warehouse.address,
                        city = warehouse.city,
                        lng = warehouse.lng,
                        lat = warehouse.lat,
                    ),
                ),
                role = ShelterUser.Role.MECHANIC,
                accessExpiry = accessExpiry,
                activeWarehouseId = warehouse.id,
                status = ShelterUser.State.values()
                    .first { it.state == userStatus },
                lastAccess = lastAccess,
            )
    }

    /**
     * Every path begins with a slash, so Retrofit resolves it against the host of the base URL and
     * drops any path segment the base URL carries.
     */
    private interface MechanicApi {
        @GET("/user/mechanic/access/warehouse/{id}")
        fun getMechanics(
            @Path("id") id: Int,
        ): Single<List<Mechanic>>

        @GET("/user/mechanic/{id}")
        fun getMechanic(
            @Path("id") id: Int,
        ): Single<ShelterUser>

        @PUT("/user/mechanic")
        fun upsertMechanic(
            @Body mechanic: MechanicUpsertRequest,
        ): Single<ShelterUser>

        @DELETE("/user/mechanic/{id}")
        fun deleteMechanic(
            @Path("id") id: Int,
        ): Single<ResponseBody>
    }

    /**
     * Request body for the PUT endpoint. A null id is what addMechanic sends, and updateMechanic
     * sends the existing id.
     */
    private data class MechanicUpsertRequest(
        val id: Int?,
        val email: String,
        val name: String,
        val status: String,
        val warehouseIds: List<Int>,
        val accessDays: Int,
    )
}
