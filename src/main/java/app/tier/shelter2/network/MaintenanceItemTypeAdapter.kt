/*
 * Converts maintenance item type strings in JSON to MaintenanceItemType constants and back, keyed
 * on each constant's type field.
 */
package app.tier.shelter2.network

import app.tier.shelter2.model.MaintenanceItemType

import com.squareup.moshi.FromJson
import com.squareup.moshi.JsonDataException
import com.squareup.moshi.ToJson

class MaintenanceItemTypeAdapter {

    @FromJson
    fun fromJson(type: String): MaintenanceItemType {
        // The match is exact, so an unknown type throws JsonDataException and aborts decoding the
        // enclosing object.
        return MaintenanceItemType.values().find {
            it.type == type
        } ?: throw JsonDataException("Unknown maintenance item type : $type")
    }

    @ToJson
    fun toJson(type: MaintenanceItemType) = type.type
}
