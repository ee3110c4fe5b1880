/*
 * Serves a vehicle's maintenance from the local store and, on a cache miss, fetches it from the
 * vehicle API and caches the result. Create, close and history calls go straight to the remote
 * sources. Process updates are sent to the maintenance API and, only after they succeed, applied
 * to the cached copy. invalidateCache clears the store.
 */
package app.tier.shelter2.repository

import app.tier.shelter2.datasource.MaintenanceApiDataSource
import app.tier.shelter2.datasource.MaintenanceDataSource
import app.tier.shelter2.datasource.VehicleApiDataSource
import app.tier.shelter2.model.Maintenance
import app.tier.shelter2.model.MaintenanceProcess
import app.tier.shelter2.model.PatchMaintenanceProcessResponse
import app.tier.shelter2.utils.Optional
import io.reactivex.Observable
import io.reactivex.Single

class MaintenanceRepository(
    private val vehicleApi: VehicleApiDataSource,
    private val maintenanceApi: MaintenanceApiDataSource,
    private val store: MaintenanceDataSource
) {
    fun createMaintenance(vehicleId: String): Single<Maintenance> {
        return vehicleApi.createVehicleMaintenance(vehicleId)
    }

    fun closeMaintenance(vehicleId: String): Single<Maintenance> {
        return vehicleApi.closeVehicleMaintenance(vehicleId)
    }

    fun updateMaintenanceProcess(
        process: MaintenanceProcess
    ): Single<PatchMaintenanceProcessResponse> {
        // Runs only after the server accepts the patch, so a failed request leaves the cached
        // process unchanged.
        return maintenanceApi.updateMaintenanceProcess(process)
            .doOnSuccess { store.updateMaintenanceProcessInCache(process) }
    }

    // Maintenance -> Optional.Some || Maintenance not found -> Optional.None
    fun getMaintenance(vehicleId: String): Observable<Optional<Maintenance>> {
        return store.getMaintenance()
            .switchMap {
                when (it) {
                    is Optional.None -> fetchMaintenance(vehicleId)
                    else -> Observable.just(it)
                }
            }
    }

    private fun fetchMaintenance(vehicleId: String): Observable<Optional<Maintenance>> {
        // Caching happens in doOnSuccess before the value is wrapped, so a failed request caches
        // nothing and its error reaches the subscriber.
        return vehicleApi.getVehicleMaintenance(vehicleId)
            .doOnSuccess { store.cacheMaintenance(it) }
            .map {
                Optional.ofNullable(it)
            }
            .toObservable()
    }

    fun getMaintenanceHistory(maintenanceId: Int): Single<Maintenance> {
        return maintenanceApi.getMaintenanceHistory(maintenanceId)
    }

    fun invalidateCache() {
        store.invalidateCache()
    }
}
