/*
 * Fetches a work order by id and posts a submission for it through a Retrofit interface. Both
 * public methods pass their arguments straight through and return Singles subscribed on the IO
 * scheduler.
 */
package app.tier.shelter2.datasource

import app.tier.shelter2.model.WorkOrderDetail
import app.tier.shelter2.model.WorkOrderSubmission
import app.tier.shelter2.model.WorkOrderSubmissionResponse

import io.reactivex.Single
import io.reactivex.schedulers.Schedulers

import retrofit2.Retrofit
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Path

class WorkOrderDataSource(retrofit: Retrofit) {

  private interface WorkOrderApi {
    @GET("/work-order/{id}")
    fun getWorkOrderById(@Path("id") id: Int): Single<WorkOrderDetail>

    /**
     * The id fills the path and the submission is serialized as the request body.
     */
    @POST("/work-order/{id}/submission")
    fun submitWorkOrder(@Path("id") id: Int, @Body submission: WorkOrderSubmission): Single<WorkOrderSubmissionResponse>
  }

  private val api = retrofit.create(WorkOrderApi::class.java)

  fun getWorkOrderById(id: Int): Single<WorkOrderDetail> {
    return api.getWorkOrderById(id)
      .subscribeOn(Schedulers.io())
  }

  fun submitWorkOrder(
    id: Int,
    submission: WorkOrderSubmission
  ): Single<WorkOrderSubmissionResponse> {
    return api.submitWorkOrder(id, submission)
      .subscribeOn(Schedulers.io())
  }
}
