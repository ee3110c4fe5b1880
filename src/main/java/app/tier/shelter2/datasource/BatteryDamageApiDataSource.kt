/*
 * Wraps a Retrofit-generated client for two battery damage endpoints: a GET that lists the damages
 * of a battery and a POST that reports one. Each public method forwards to the private interface
 * and adds subscribeOn(Schedulers.io()), so the request runs on the IO scheduler once the caller
 * subscribes.
 */
package app.tier.shelter2.datasource

import app.tier.shelter2.model.BatteryDamage
import io.reactivex.Completable
import io.reactivex.Single
import io.reactivex.schedulers.Schedulers
import retrofit2.Retrofit
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query

class BatteryDamageApiDataSource(retrofit: Retrofit) {

    private val api = retrofit.create(BatteryDamageApi::class.java)

    fun getBatteryDamages(batteryId: String): Single<List<BatteryDamage>> {
        return api.getBatteryDamages(batteryId)
            .subscribeOn(Schedulers.io())
    }

    fun reportBatteryDamage(batteryId: String, damageId: Int, otherDamage: String?): Completable {
        return api.reportBatteryDamage(batteryId, PostBatteryReportRequest(damageId, otherDamage))
            .subscribeOn(Schedulers.io())
    }

    /**
     * Request body for reportBatteryDamage; otherDamage is nullable and is passed through from the
     * caller unchanged.
     */
    data class PostBatteryReportRequest(
        val batteryDamageId: Int,
        val otherDamage: String?
    )

    private interface BatteryDamageApi {

        @GET("/battery/damage")
        fun getBatteryDamages(@Query("batteryId") batteryId: String): Single<List<BatteryDamage>>

        @POST("/battery/{batteryId}/report")
        fun reportBatteryDamage(
            @Path("batteryId") batteryId: String,
            @Body batteryReportRequest: PostBatteryReportRequest
        ): Completable

    }

}
