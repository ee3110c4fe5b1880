/*
 * Sends the last known location from the location use case to the backend as a vehicle's new
 * position, and fails when no location is known.
 */
package app.tier.shelter2.usecase

import app.tier.shelter2.datasource.VehicleApiDataSource
import app.tier.shelter2.exception.LocationUnavailableException
import app.tier.shelter2.utils.Optional

import io.reactivex.Completable

class VehicleLocationUpdateUseCase(
    private val locationUseCase: LocationUseCase,
    private val vehicleApiDataSource: VehicleApiDataSource
) {
    fun updateVehicleLocation(vehicleId: String): Completable {
        return locationUseCase.getLastKnownLocation()
            .flatMapCompletable {
                // Only a present location is uploaded; an empty Optional becomes a
                // LocationUnavailableException error, so subscribers see a failure instead of a
                // silent completion.
                if (it is Optional.Some) {
                    vehicleApiDataSource.updateVehicleLocation(
                        vehicleId,
                        it.value.latitude,
                        it.value.longitude
                    )
                } else {
                    Completable.error(LocationUnavailableException())
                }
            }
    }

}
