/*
 * Wraps a single work order submission id.
 */
package app.tier.shelter2.model

data class WorkOrderSubmissionResponse(
    val workOrderSubmissionId: Int
)
