/*
 * Maps Vehicle.Model to and from its JSON string for Moshi. Unlike the state and type adapters, an
 * unrecognised string decodes to UNKNOWN instead of failing.
 */
package app.tier.shelter2.network

import app.tier.shelter2.model.Vehicle
import com.squareup.moshi.FromJson
import com.squareup.moshi.ToJson

class VehicleModelAdapter {
    @FromJson
    fun fromJson(
        model: String
    ) = Vehicle.Model
        .values()
        .find { it.model == model }
        ?: Vehicle.Model.UNKNOWN

    @ToJson
    fun toJson(model: Vehicle.Model): String {
        return model.model
    }
}
