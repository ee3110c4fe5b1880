/*
 * Pairs a vehicle with its check results and input results.
 */
package app.tier.shelter2.model

data class WorkOrderSubmission(
    val vehicleId: String,
    val vehicleCode: Int,
    val checkResults: List<FeedbackResult.Check>,
    val inputResults: List<FeedbackResult.Input>
)
