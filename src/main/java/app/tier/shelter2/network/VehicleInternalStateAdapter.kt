/*
 * Converts Vehicle.InternalState to and from its JSON string for Moshi, matching on each
 * constant's state value. A string that matches no constant throws JsonDataException, which fails
 * the parse instead of falling back to a default.
 */
package app.tier.shelter2.network

import app.tier.shelter2.model.Vehicle
import com.squareup.moshi.FromJson
import com.squareup.moshi.JsonDataException
import com.squareup.moshi.ToJson

class VehicleInternalStateAdapter {
    @FromJson
    fun fromJson(state: String): Vehicle.InternalState {
        return Vehicle.InternalState
            .values()
            .find { it.state == state }
            ?: throw JsonDataException("Unknown internal state: $state")
    }

    @ToJson
    fun toJson(state: Vehicle.InternalState): String {
        return state.state
    }
}
