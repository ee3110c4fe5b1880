/*
 * Wraps the vehicle API calls used for vehicle control: lookup by code or id, and the lock, unlock
 * and flash commands, each returning a Vehicle.
 */
package app.tier.shelter2.usecase

import app.tier.shelter2.datasource.VehicleApiDataSource
import app.tier.shelter2.model.Vehicle

import io.reactivex.Single

class VehicleControlUseCase(
    private val vehicleApiDataSource: VehicleApiDataSource
) {

    /**
     * Only the code is used for the query; the other three query parameters are passed as null.
     */
    fun getVehicleByCode(vehicleCode: Int): Single<Vehicle> =
        vehicleApiDataSource.getVehicleByQuery(vehicleCode, null, null, null)

    fun getVehicleById(vehicleId: String): Single<Vehicle> =
        vehicleApiDataSource.getVehicleById(vehicleId)

    fun unlock(vehicleId: String): Single<Vehicle> =
        vehicleApiDataSource.unlock(vehicleId)

    fun lock(vehicleId: String): Single<Vehicle> =
        vehicleApiDataSource.lock(vehicleId)

    fun flash(vehicleId: String): Single<Vehicle> =
        vehicleApiDataSource.flash(vehicleId)
}
