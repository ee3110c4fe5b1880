/*
 * Wraps a Retrofit-generated vehicle API so that callers get RxJava Single and Completable
 * streams, each subscribed on the IO scheduler. Every public method builds a small private body
 * class, calls the matching endpoint of VehicleApi, and returns the stream without blocking. IoT
 * commands choose their URL segment from the Action enum and attach an ExtendedTimeOut as a
 * request tag: 30 seconds for `action` and 60 seconds for `footpadAction`. Hardware-id updates
 * turn an HTTP 409 into HardwareIdConflictException.
 */
package app.tier.shelter2.datasource

import android.os.Parcel
import android.os.Parcelable

import app.tier.shelter2.exception.HardwareIdConflictException
import app.tier.shelter2.model.BatteryDrainage
import app.tier.shelter2.model.Maintenance
import app.tier.shelter2.model.UsageStatistics
import app.tier.shelter2.model.Vehicle
import app.tier.shelter2.model.VehicleHistory

import io.reactivex.Completable
import io.reactivex.Single
import io.reactivex.schedulers.Schedulers

import java.util.concurrent.TimeUnit

import retrofit2.HttpException
import retrofit2.Retrofit
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.PATCH
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Path
import retrofit2.http.Query
import retrofit2.http.Tag

class VehicleApiDataSource(retrofit: Retrofit) {

    /**
     * Retrofit builds this proxy once per instance, and every method below shares it.
     */
    private val api = retrofit.create(VehicleApi::class.java)

    fun getVehicleByQuery(vehicleCode: Int?, iotId: String?, vin: String?, licensePlate: String?): Single<Vehicle> {
        // The error is returned only when all four identifiers are null or blank. Otherwise all
        // four are forwarded, and Retrofit leaves null query values out of the URL. For example,
        // vehicleCode=42 with the rest null gives GET /vehicle?vehicleCode=42.
        if (vehicleCode == null && iotId.isNullOrBlank() && vin.isNullOrBlank() && licensePlate.isNullOrBlank())
            return Single.error(IllegalArgumentException("Exactly one field should not be null."))
        // The interface takes iotId first, so the arguments are reordered here on purpose.
        return api.getVehicleByQuery(iotId, vehicleCode, vin, licensePlate).subscribeOn(Schedulers.io())
    }

    fun getVehicleById(vehicleId: String): Single<Vehicle> =
        api.getVehicleById(vehicleId).subscribeOn(Schedulers.io())

    fun getVehicleStat(vehicleId: String): Single<UsageStatistics> =
        api.getVehicleStat(vehicleId).subscribeOn(Schedulers.io())

    fun getVehicleBatteryStats(vehicleId: String): Single<List<BatteryDrainage>> =
        api.getVehicleBatteryStats(vehicleId).subscribeOn(Schedulers.io())

    fun getVehicleHistory(vehicleId: String): Single<List<VehicleHistory>> =
        api.getVehicleHistory(vehicleId).subscribeOn(Schedulers.io())

    fun updateVehicleState(id: String, state: Vehicle.InternalState): Single<Vehicle> =
        api.updateState(id, PatchVehicleStateBody(state.state)).subscribeOn(Schedulers.io())

    fun updateVehicleLocation(
        id: String,
        lat: Double,
        lng: Double,
    ): Completable =
        api.patchVehicleLocation(id, PatchVehicleLocationBody(lat, lng))
            .ignoreElement()
            .subscribeOn(Schedulers.io())

    fun updateFrontForkId(vehicleCode: Int, frontForkId: String): Completable =
        api.updateVehicleFrontForkId(vehicleCode, PutUpdateFrontForkIdBody(frontForkId))
            .subscribeOn(Schedulers.io())

    /**
     * The FLASH constant maps to the "honk" path segment.
     */
    fun flash(vehicleId: String) =
        api.action(PostActionBody(), vehicleId, Action.FLASH.action).subscribeOn(Schedulers.io())

    fun lock(vehicleId: String) =
        api.action(PostActionBody(), vehicleId, Action.LOCK.action).subscribeOn(Schedulers.io())

    fun unlock(vehicleId: String, autoUnlock: Boolean = false) =
        api.action(PostActionBody(autoUnlock), vehicleId, Action.UNLOCK.action).subscribeOn(Schedulers.io())

    fun footpadUnlock(vehicleId: String) =
        api.footpadAction(PostActionBody(), vehicleId, Action.FOOTPAD_UNLOCK.action).subscribeOn(Schedulers.io())

    fun batteryEject(vehicleId: String) =
        api.footpadAction(PostActionBody(), vehicleId, Action.BATTERY_EJECT.action).subscribeOn(Schedulers.io())

    fun trunkUnlock(vehicleId: String) =
        api.action(PostActionBody(), vehicleId, Action.TRUNK_UNLOCK.action).subscribeOn(Schedulers.io())

    fun helmetUnlock(vehicleId: String) =
        api.action(PostActionBody(), vehicleId, Action.HELMET_UNLOCK.action).subscribeOn(Schedulers.io())

    fun createVehicleMaintenance(vehicleId: String) =
        api.createVehicleMaintenance(vehicleId).subscribeOn(Schedulers.io())

    fun getVehicleMaintenance(vehicleId: String) =
        api.getVehicleMaintenance(vehicleId).subscribeOn(Schedulers.io())

    fun closeVehicleMaintenance(vehicleId: String) =
        api.closeVehicleMaintenance(vehicleId).subscribeOn(Schedulers.io())

    fun updateIotBoxFirmware(vehicleId: String) =
        api.updateVehicleFirmware(vehicleId).subscribeOn(Schedulers.io())

    fun updateVehicleHardwareId(vehicleId: String, hardwareId: String): Completable =
        api.updateVehicleHardwareId(vehicleId, PatchUpdateHardwareIdBody(hardwareId))
            .subscribeOn(Schedulers.io())
            .onErrorResumeNext {
                return@onErrorResumeNext Completable.error(
                    if (it is HttpException && it.code() == 409) HardwareIdConflictException() else it
                )
            }

    private interface VehicleApi {
        @GET("/vehicle")
        fun getVehicleByQuery(
            @Query("iotId") iotId: String?,
            @Query("vehicleCode") vehicleCode: Int?,
            @Query("vin") vin: String?,
            @Query("licensePlate") licensePlate: String?,
        ): Single<Vehicle>

        @GET("/vehicle/{id}")
        fun getVehicleById(@Path("id") id: String): Single<Vehicle>

        @GET("/vehicle/{id}/stats")
        fun getVehicleStat(@Path("id") id: String): Single<UsageStatistics>

        @GET("/vehicle/{id}/batteryStats")
        fun getVehicleBatteryStats(@Path("id") id: String): Single<List<BatteryDrainage>>

        @GET("/vehicle/{id}/history")
        fun getVehicleHistory(@Path("id") id: String): Single<List<VehicleHistory>>

        /**
         * `action` and `footpadAction` share this path and differ only in the default tag value.
         */
        @POST("/vehicle/{vehicleId}/iot/{action}")
        fun action(
            @Body body: PostActionBody,
            @Path("vehicleId") vehicleId: String,
            @Path("action") action: String,
            @Tag timeout: ExtendedTimeOut = ExtendedTimeOut(30, TimeUnit.SECONDS),
        ): Single<Vehicle>

        @POST("/vehicle/{vehicleId}/iot/{action}")
        fun footpadAction(
            @Body body: PostActionBody,
            @Path("vehicleId") vehicleId: String,
            @Path("action") action: String,
            @Tag timeout: ExtendedTimeOut = ExtendedTimeOut(60, TimeUnit.SECONDS),
        ): Single<Vehicle>

        @PATCH("/vehicle/{id}/state")
        fun updateState(@Path("id") id: String, @Body state: PatchVehicleStateBody): Single<Vehicle>

        @PATCH("/vehicle/{id}/location")
        fun patchVehicleLocation(
            @Path("id") id: String,
            @Body body: PatchVehicleLocationBody,
        ): Single<Vehicle>

        @POST("/vehicle/{vehicleId}/maintenance")
        fun createVehicleMaintenance(@Path("vehicleId") vehicleId: String): Single<Maintenance>

        @GET("/vehicle/{vehicleId}/maintenance")
        fun getVehicleMaintenance(@Path("vehicleId") vehicleId: String): Single<Maintenance>

        @PATCH("/vehicle/{vehicleId}/maintenance/close")
        fun closeVehicleMaintenance(@Path("vehicleId") vehicleId: String): Single<Maintenance>

        /**
         * Completable: the response body is ignored, and only the HTTP status decides success.
         */
        @PUT("/vehicle/{vehicleId}/firmware")
        fun updateVehicleFirmware(@Path("vehicleId") vehicleId: String): Completable

        /**
         * This endpoint is keyed by the numeric vehicleCode, not the string id used elsewhere.
         */
        @PUT("/vehicle/{vehicleCode}/frontForkId")
        fun updateVehicleFrontForkId(
            @Path("vehicleCode") vehicleCode: Int,
            @Body body: PutUpdateFrontForkIdBody,
        ): Completable


        @PATCH("/vehicle/{vehicleId}/hardware")
        fun updateVehicleHardwareId(
            @Path("vehicleId") vehicleId: String,
            @Body body: PatchUpdateHardwareIdBody,
        ): Completable
    }

    private data class PatchVehicleStateBody(val state: String)

    private data class PatchVehicleLocationBody(val lat: Double, val lng: Double)

    private data class PostActionBody(val autoUnlock: Boolean = false)

    private data class PutUpdateFrontForkIdBody(val frontForkId: String)

    private data class PatchUpdateHardwareIdBody(val hardwareId: String)

    /**
     * The `action` strings are the path segments sent to the server. Several constants share
     * "mechUnlock", so they are told apart only by which interface method calls them.
     */
    private enum class Action(val action: String) : Parcelable {

        FLASH("honk"),
        LOCK("lock"),
        UNLOCK("unlock"),
        FOOTPAD_LOCK("mechLock"),
        FOOTPAD_UNLOCK("mechUnlock"),
        BATTERY_EJECT("mechUnlock"),
        TRUNK_UNLOCK("mechUnlock"),
        HELMET_UNLOCK("helmetUnlock");

        override fun describeContents(): Int = 0

        override fun writeToParcel(out: Parcel, flags: Int) {
            // The constant's name is written, not its `action` string, because `action` values
            // repeat and could not restore the right constant. Renaming a constant breaks reading
            // parcels written before the rename.
            out.writeString(name)
        }

        companion object CREATOR : Parcelable.Creator<Action> {

            /**
             * The !! throws if the parcel holds a null string, and valueOf throws
             * IllegalArgumentException for a name with no matching constant.
             */
            override fun createFromParcel(parcel: Parcel): Action =
                valueOf(parcel.readString()!!)

            /**
             * Array slots start as null, as Parcelable.Creator expects.
             */
            override fun newArray(size: Int): Array<Action?> = arrayOfNulls(size)
        }
    }

    /**
     * The value carried in the request tag. It is public so that code outside this class can read
     * `time` and `unit` from the request.
     */
    data class ExtendedTimeOut(val time: Int, val unit: TimeUnit)
}
