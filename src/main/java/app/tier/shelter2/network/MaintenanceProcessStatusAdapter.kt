/*
 * Translates maintenance process status strings in JSON to MaintenanceProcessStatus constants and
 * back through their status field.
 */
package app.tier.shelter2.network

import app.tier.shelter2.model.MaintenanceProcessStatus

import com.squareup.moshi.FromJson
import com.squareup.moshi.JsonDataException
import com.squareup.moshi.ToJson

class MaintenanceProcessStatusAdapter {
    /**
     * The match is exact and case-sensitive; any other string throws JsonDataException instead of
     * mapping to a fallback constant.
     */
    @FromJson
    fun fromJson(status: String): MaintenanceProcessStatus =
        MaintenanceProcessStatus.values().find { it.status == status }
            ?: throw JsonDataException("Unknown maintenance process status : $status")

    @ToJson
    fun toJson(status: MaintenanceProcessStatus): String = status.status
}
