/*
 * Exposes vehicle issue endpoints through a Retrofit client: listing repair categories, listing a
 * vehicle's issues, creating an issue from a symptom id and spare part ids, changing an issue's
 * state and deleting one. Each public method wraps its arguments into the private request types
 * where the endpoint takes a body and moves the call onto the IO scheduler. Results come back as
 * Single, so nothing is sent until something subscribes.
 */
package app.tier.shelter2.datasource

import app.tier.shelter2.model.Issue
import app.tier.shelter2.model.VehicleRepairCategories
import io.reactivex.Single
import io.reactivex.schedulers.Schedulers
import okhttp3.ResponseBody
import retrofit2.Retrofit
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.PATCH
import retrofit2.http.POST
import retrofit2.http.Path

class IssueApiDataSource(retrofit: Retrofit) {

    private val api = retrofit.create(IssuesApi::class.java)

    fun getCategories(): Single<List<VehicleRepairCategories>> {
        return api.getCategories()
            .subscribeOn(Schedulers.io())
    }

    fun getIssues(vehicleId: String): Single<List<Issue>> {
        return api.getIssues(vehicleId)
            .subscribeOn(Schedulers.io())
    }

    fun addIssue(vehicleId: String, symptomId: Int, sparePartIdList: List<Int>): Single<Issue> {
        return api.addIssue(vehicleId, AddIssueRequest(symptomId, sparePartIdList))
            .subscribeOn(Schedulers.io())
    }

    fun updateIssue(issueId: Int, status: Issue.Status): Single<Issue> {
        // Only the status's value string is sent, under the key state, and the server's updated
        // Issue is returned.
        return api.updateIssue(issueId, UpdateIssueRequest(status.value))
            .subscribeOn(Schedulers.io())
    }

    /**
     * The DELETE response body is discarded and mapped to Unit, so callers learn only whether the
     * call succeeded or failed.
     */
    fun removeIssue(issueId: Int): Single<Unit> {
        return api.removeIssue(issueId)
            .subscribeOn(Schedulers.io())
            .map {
                return@map Unit
            }
    }

    private interface IssuesApi {

        @GET("/issue/category")
        fun getCategories(): Single<List<VehicleRepairCategories>>

        @GET("/vehicle/{vehicleId}/issue")
        fun getIssues(@Path("vehicleId") vehicleId: String): Single<List<Issue>>

        @POST("/vehicle/{vehicleId}/issue")
        fun addIssue(
            @Path("vehicleId") vehicleId: String,
            @Body body: AddIssueRequest
        ): Single<Issue>

        @PATCH("/issue/{issueId}/state")
        fun updateIssue(
            @Path("issueId") issueId: Int,
            @Body body: UpdateIssueRequest
        ): Single<Issue>

        @DELETE("/issue/{issueId}")
        fun removeIssue(@Path("issueId") issueId: Int): Single<ResponseBody>
    }

    /**
     * Body of addIssue; the symptom id and the spare part id list are passed through exactly as
     * given, including an empty list.
     */
    private data class AddIssueRequest(
        val vehicleSymptomId: Int,
        val vehicleSparePartIdList: List<Int>
    )

    private data class UpdateIssueRequest(
        val state: String
    )

}
