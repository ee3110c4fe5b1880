/*
 * Exposes warehouse statistics, the leaderboard and a warehouse's fleet through a Retrofit
 * interface. The id fills the path segment of each per-warehouse request, and every public method
 * returns a Single subscribed on the IO scheduler, so the request runs off the calling thread.
 */
package app.tier.shelter2.datasource

import app.tier.shelter2.model.FleetInsights
import app.tier.shelter2.model.LeaderboardEntry
import app.tier.shelter2.model.WarehouseStat

import io.reactivex.Single
import io.reactivex.schedulers.Schedulers

import retrofit2.Retrofit
import retrofit2.http.GET
import retrofit2.http.Path

class WarehouseApiDataSource(retrofit: Retrofit) {

  private interface WarehouseApi {
    @GET("/warehouse/{warehouseId}/stat")
    fun getWarehouseStatistic(@Path("warehouseId") warehouseId: Int): Single<WarehouseStat>

    @GET("/warehouse/stat/leaderboard")
    fun getWarehouseLeaderboard(): Single<List<LeaderboardEntry>>

    @GET("/warehouse/{warehouseId}/fleet")
    fun getFleetOfWarehouse(@Path("warehouseId") warehouseId: Int): Single<FleetInsights>
  }

  /**
   * Built once per instance; each subscription to a returned Single issues a new request.
   */
  private val api = retrofit.create(WarehouseApi::class.java)

  fun getWarehouseStatistic(warehouseId: Int): Single<WarehouseStat> {
    return api.getWarehouseStatistic(warehouseId)
      .subscribeOn(Schedulers.io())
  }

  fun getWarehouseLeaderboard(): Single<List<LeaderboardEntry>> {
    return api.getWarehouseLeaderboard()
      .subscribeOn(Schedulers.io())
  }

  fun getFleetOfWarehouse(warehouseId: Int): Single<FleetInsights> {
    return api.getFleetOfWarehouse(warehouseId = warehouseId)
      .subscribeOn(Schedulers.io())
  }
}
