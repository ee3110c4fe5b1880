/*
 * Maps user state strings in JSON to ShelterUser.State constants and back through each constant's
 * state field.
 */
package app.tier.shelter2.network

import app.tier.shelter2.model.ShelterUser

import com.squareup.moshi.FromJson
import com.squareup.moshi.JsonDataException
import com.squareup.moshi.ToJson

class ShelterUserStateAdapter {

    @FromJson
    fun fromJson(state: String): ShelterUser.State {
        // An unknown state throws JsonDataException, which fails the whole decode rather than
        // giving null.
        val stateInstance = ShelterUser.State.values().find { it.state == state }
        return stateInstance ?: throw JsonDataException("Unknown state: $state")
    }

    @ToJson
    fun toJson(state: ShelterUser.State): String = state.state
}
