/*
 * Exposes a Retrofit API for outfleeting requests as RxJava Singles subscribed on the io
 * scheduler. One call lists open requests. The other sets a request's accepted flag by id through
 * a PATCH and returns the server's record of that state. Nothing is mapped or error-handled here,
 * so errors reach the subscriber unchanged.
 */
package app.tier.shelter2.datasource

import app.tier.shelter2.model.OutfleetingRequest

import io.reactivex.Single
import io.reactivex.schedulers.Schedulers

import retrofit2.Retrofit
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.PATCH
import retrofit2.http.Path

class OutfleetingRequestApiDataSource(
    retrofit: Retrofit,
) {
    private val api = retrofit.create(OutfleetingApi::class.java)

    fun getOutfleetingRequests(): Single<List<OutfleetingRequest>> =
        api
            .getOpenOutfleetingRequests()
            .subscribeOn(Schedulers.io())

    /**
     * The id goes into the path, and accepted is the only field of the body.
     */
    fun updateRequestState(
        id: Int,
        accepted: Boolean,
    ): Single<OutfleetingRequestStateResponse> =
        api
            .setOutfleetingRequestState(
                id,
                StateRequest(
                    accepted = accepted,
                ),
            ).subscribeOn(Schedulers.io())

    private interface OutfleetingApi {
        @GET("/outfleeting-request/open")
        fun getOpenOutfleetingRequests(): Single<List<OutfleetingRequest>>

        @PATCH("/outfleeting-request/{outfleetingRequestId}/state")
        fun setOutfleetingRequestState(
            @Path("outfleetingRequestId") id: Int,
            @Body body: StateRequest,
        ): Single<OutfleetingRequestStateResponse>
    }

    data class StateRequest(
        val accepted: Boolean,
    )

    /**
     * Response of the state PATCH. createdAt and updatedAt stay as unparsed strings, and accepted,
     * updatedAt and updatedBy are nullable.
     */
    data class OutfleetingRequestStateResponse(
        val outfleetingRequestId: Int,
        val issueId: Int,
        val createdAt: String,
        val createdBy: Int,
        var accepted: Boolean?,
        var updatedAt: String?,
        var updatedBy: Int?,
    )
}
