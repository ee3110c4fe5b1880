/*
 * Holds the result of patching a maintenance process, where the status and value are optional.
 */
package app.tier.shelter2.model

import android.os.Parcelable
import kotlinx.parcelize.Parcelize

/**
 * Generates the Parcelable implementation from the constructor properties.
 */
@Parcelize
data class PatchMaintenanceProcessResponse(
    val maintenanceProcessId: Int,
    val maintenanceId: Int,
    val maintenanceItemId: Int,
    val maintenanceProcessStatus: MaintenanceProcessStatus?,
    val value: Double?
) : Parcelable
