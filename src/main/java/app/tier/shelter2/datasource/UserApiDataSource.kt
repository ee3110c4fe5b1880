/*
 * Wraps three user endpoints behind a Retrofit interface: fetching the current user and patching
 * its active device or active warehouse. Each public method wraps its argument in a request body,
 * calls the generated API and returns a Single that runs on the IO scheduler, emitting the user
 * the server sends back.
 */
package app.tier.shelter2.datasource

import app.tier.shelter2.model.ShelterUser

import io.reactivex.Single
import io.reactivex.schedulers.Schedulers

import retrofit2.Retrofit
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.PATCH

class UserApiDataSource(retrofit: Retrofit) {

  private interface UserApi {

    @GET("/me")
    fun getUser(): Single<ShelterUser>

    @PATCH("/me/active-device")
    fun updateActiveDevice(@Body update: ActiveDevicePatchRequest): Single<ShelterUser>

    @PATCH("/me/active-warehouse")
    fun updateActiveWarehouse(@Body update: ActiveWarehousePatchRequest): Single<ShelterUser>

  }

  private data class ActiveDevicePatchRequest(val activeDeviceId: String)
  private data class ActiveWarehousePatchRequest(val activeWarehouseId: Int)

  /**
   * Retrofit generates the implementation once per instance from the annotated interface.
   */
  private val userApi: UserApi = retrofit.create(UserApi::class.java)

  fun getUser(): Single<ShelterUser> {
    return userApi.getUser()
      .subscribeOn(Schedulers.io())
  }

  fun updateActiveDevice(deviceId: String): Single<ShelterUser> {
    return userApi.updateActiveDevice(ActiveDevicePatchRequest(deviceId))
      .subscribeOn(Schedulers.io())
  }

  fun updateActiveWarehouse(id: Int): Single<ShelterUser> {
    return userApi.updateActiveWarehouse(ActiveWarehousePatchRequest(id))
      .subscribeOn(Schedulers.io())
  }
}
