/*
 * Holds a vehicle's id, numeric code and a timestamp.
 */
package app.tier.shelter2.model

import org.threeten.bp.OffsetDateTime

data class VehicleInsight(val vehicleId: String,
                          val vehicleCode: Int,
                          val date: OffsetDateTime)
