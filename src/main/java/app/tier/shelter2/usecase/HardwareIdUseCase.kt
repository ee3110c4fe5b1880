/*
 * Decides when a vehicle's IoT hardware id is shown or must be entered, validates a typed id and
 * sends it to the vehicle data source. Only e-scooters get the update, and only while their iotId
 * is blank.
 */
package app.tier.shelter2.usecase

import android.text.TextUtils
import app.tier.shelter2.datasource.VehicleApiDataSource
import app.tier.shelter2.model.Vehicle
import app.tier.shelter2.ui.vehicledetails.hardwareid.HardwareIdValidity
import io.reactivex.Completable
import javax.inject.Inject

class HardwareIdUseCase
@Inject constructor(private val vehicleApiDataSource: VehicleApiDataSource) {

    fun isHardwareIdUpdateNeeded(vehicle: Vehicle) =
        isHardwareIdUpdateAvailable(vehicle.type) && vehicle.iotId.isBlank()

    fun isHardwareIdUpdateAvailable(vehicleType: Vehicle.Type) =
        vehicleType == Vehicle.Type.ESCOOTER

    fun shouldDisplayHardwareId(hardwareId: String) = hardwareId.isNotBlank()

    fun updateIotHardwareID(vehicleId: String, hardwareId: String): Completable =
        vehicleApiDataSource.updateVehicleHardwareId(vehicleId, hardwareId)

    fun isHardwareIdValid(hardwareId: String) =
        getHardwareIdValidity(hardwareId) is HardwareIdValidity.Valid

    // The character check runs before the length check, so "12a" reports InvalidCharacters rather
    // than InvalidLength. An empty string passes isDigitsOnly and ends as InvalidLength. A valid
    // id is exactly 15 digits.
    fun getHardwareIdValidity(hardwareId: String): HardwareIdValidity =
        when {
            !TextUtils.isDigitsOnly(hardwareId) -> HardwareIdValidity.InvalidCharacters
            hardwareId.length != ESCOOTER_HARDWARE_ID_LENGTH -> HardwareIdValidity.InvalidLength
            else -> HardwareIdValidity.Valid
        }

    companion object {
        private const val ESCOOTER_HARDWARE_ID_LENGTH = 15
    }

}
