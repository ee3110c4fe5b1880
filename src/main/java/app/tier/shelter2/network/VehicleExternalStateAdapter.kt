/*
 * Converts vehicle external state strings in JSON to Vehicle.ExternalState constants and back
 * through each constant's state field.
 */
package app.tier.shelter2.network

import app.tier.shelter2.model.Vehicle

import com.squareup.moshi.FromJson
import com.squareup.moshi.ToJson

class VehicleExternalStateAdapter {

    @FromJson
    fun fromJson(state: String): Vehicle.ExternalState {
        // Unlike the issue and role adapters, an unknown string becomes UNKNOWN instead of
        // throwing.
        return Vehicle.ExternalState.values().find { it.state == state } ?: Vehicle.ExternalState.UNKNOWN
    }

    @ToJson
    fun toJson(state: Vehicle.ExternalState): String {
        return state.state
    }

}
