/*
 * Converts Vehicle.Type to and from its JSON string for Moshi, matching on each constant's type
 * field. A string that matches no constant raises JsonDataException and fails the whole parse.
 */
package app.tier.shelter2.network

import app.tier.shelter2.model.Vehicle
import com.squareup.moshi.FromJson
import com.squareup.moshi.JsonDataException
import com.squareup.moshi.ToJson

class VehicleTypeAdapter {

    @FromJson
    fun fromJson(type: String): Vehicle.Type {
        return Vehicle.Type.values()
            .find { it.type == type }
            ?: throw JsonDataException("Unknown vehicle type: $type")
    }

    @ToJson
    fun toJson(type: Vehicle.Type): String {
        return type.type
    }
}
