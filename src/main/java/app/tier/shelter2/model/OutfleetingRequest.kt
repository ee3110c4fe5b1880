/*
 * Holds one outfleeting request: IDs for its warehouse, issue, category, subcategory, symptom and
 * vehicle, plus a nullable acceptance flag and creator details.
 */
package app.tier.shelter2.model

import org.threeten.bp.OffsetDateTime

data class OutfleetingRequest(
    val id: Int,
    val warehouseId: Int,
    val warehouseName: String,
    val issueId: Int,
    val issueCategoryId: Int,
    val issueSubcategoryId: Int,
    val vehicleSymptomId: Int,
    val vehicleId: String,
    val vehicleCode: Int,
    val vehicleModel: Vehicle.Model,
    val accepted: Boolean?,
    val createdById: Int,
    val createdByName: String,
    val createdAt: OffsetDateTime
)
