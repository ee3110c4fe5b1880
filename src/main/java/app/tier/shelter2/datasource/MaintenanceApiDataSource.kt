/*
 * Wraps a Retrofit client for two maintenance endpoints: patching a single maintenance process and
 * fetching a maintenance's history. Both methods return a Single that subscribes on the IO
 * scheduler.
 */
package app.tier.shelter2.datasource

import app.tier.shelter2.model.Maintenance
import app.tier.shelter2.model.MaintenanceProcess
import app.tier.shelter2.model.PatchMaintenanceProcessResponse
import io.reactivex.Single
import io.reactivex.schedulers.Schedulers
import retrofit2.Retrofit
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.PATCH
import retrofit2.http.Path

class MaintenanceApiDataSource(retrofit: Retrofit) {

    private val api = retrofit.create(MaintenanceApi::class.java)

    fun updateMaintenanceProcess(
        maintenanceProcess: MaintenanceProcess
    ): Single<PatchMaintenanceProcessResponse> {
        // The path id is read from the process itself, and the whole process object is sent as the
        // body.
        return api.updateMaintenanceProcess(maintenanceProcess.id, maintenanceProcess)
            .subscribeOn(Schedulers.io())
    }

    fun getMaintenanceHistory(maintenanceId: Int): Single<Maintenance> {
        return api.getMaintenanceHistoryById(maintenanceId)
            .subscribeOn(Schedulers.io())
    }

    private interface MaintenanceApi {

        @PATCH("/maintenance/process/{processId}")
        fun updateMaintenanceProcess(
            @Path("processId") processId: Int,
            @Body body: MaintenanceProcess
        ): Single<PatchMaintenanceProcessResponse>

        /**
         * The path takes the maintenance id, not a process id.
         */
        @GET("/maintenance/{maintenanceId}/history")
        fun getMaintenanceHistoryById(@Path("maintenanceId") id: Int): Single<Maintenance>
    }

}
