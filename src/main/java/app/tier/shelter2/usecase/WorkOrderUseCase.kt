/*
 * Fetches a work order by id and submits feedback for it, both returned as Singles from the data
 * source. Submission first splits the mixed feedback list into check and input results and packs
 * them with the vehicle identifiers into one WorkOrderSubmission.
 */
package app.tier.shelter2.usecase

import app.tier.shelter2.datasource.WorkOrderDataSource
import app.tier.shelter2.model.FeedbackResult
import app.tier.shelter2.model.WorkOrderDetail
import app.tier.shelter2.model.WorkOrderSubmission
import app.tier.shelter2.model.WorkOrderSubmissionResponse
import io.reactivex.Single

class WorkOrderUseCase(private val dataSource: WorkOrderDataSource) {
    fun getWorkOrder(id: Int): Single<WorkOrderDetail> = dataSource.getWorkOrderById(id)

    /**
     * Any result that is neither a Check nor an Input is left out, and each of the two lists keeps
     * the order the results arrived in.
     */
    fun submitWorkOrder(
        id: Int,
        vehicleId: String,
        vehicleCode: Int,
        results: List<FeedbackResult>
    ): Single<WorkOrderSubmissionResponse> =
        WorkOrderSubmission(
            vehicleId = vehicleId,
            vehicleCode = vehicleCode,
            checkResults = results.filterIsInstance<FeedbackResult.Check>(),
            inputResults = results.filterIsInstance<FeedbackResult.Input>()
        ).let { workOrderSubmission ->
            dataSource.submitWorkOrder(id, workOrderSubmission)
        }
}
