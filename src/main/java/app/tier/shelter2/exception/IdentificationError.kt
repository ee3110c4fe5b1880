/*
 * Closed set of identification outcomes that a when expression can match exhaustively. Of these,
 * only ForbiddenState carries data: the vehicle's external state.
 */
package app.tier.shelter2.exception

import app.tier.shelter2.model.Vehicle

sealed class IdentificationError {
    object CodeError : IdentificationError()
    object VehicleNotFound : IdentificationError()
    class ForbiddenState(val state: Vehicle.ExternalState) : IdentificationError()
    object EmptyIotId : IdentificationError()
    object Other : IdentificationError()
    object UnknownQrCode : IdentificationError()
    object UnknownModel : IdentificationError()
    object None : IdentificationError()
}
