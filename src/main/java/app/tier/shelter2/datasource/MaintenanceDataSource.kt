/*
 * Holds at most one Maintenance in a BehaviorRelay and publishes a new copy whenever a single
 * process changes. Callers fill it with cacheMaintenance; updateMaintenanceProcessInCache then
 * routes the process by its type to the automated, functional, manual or final list, replaces the
 * entry with the same id and emits a copy of the maintenance. getMaintenance exposes the relay
 * itself, so subscribers get the last emitted value and every later one. invalidateCache emits
 * None instead of leaving the relay empty.
 */
package app.tier.shelter2.datasource

import app.tier.shelter2.model.Maintenance
import app.tier.shelter2.model.MaintenanceItemType
import app.tier.shelter2.model.MaintenanceProcess
import app.tier.shelter2.utils.Optional
import app.tier.shelter2.utils.replaceBy
import com.jakewharton.rxrelay2.BehaviorRelay
import io.reactivex.Observable

/**
 * Maintenance data source works as a in memory cache
 */
class MaintenanceDataSource {

    /**
     * Created without a default, so it has no value until the first accept, and subscribers that
     * arrive before that receive nothing.
     */
    private val maintenanceCache = BehaviorRelay.create<Optional<Maintenance>>()

    fun cacheMaintenance(maintenance: Maintenance) {
        maintenanceCache.accept(Optional.Some(maintenance))
    }

    fun updateMaintenanceProcessInCache(process: MaintenanceProcess) {
        // The value is null before any accept and None after invalidation; in both cases the
        // update is dropped and nothing is emitted.
        maintenanceCache.value?.let {
            // if there are no maintenance, no room for updating
            if (it is Optional.Some) {
                updateCacheWithProcess(it.value, process)
            }
        }
    }

    private fun updateCacheWithProcess(maintenance: Maintenance, process: MaintenanceProcess) {
        when (process.type) {
            MaintenanceItemType.AUTOMATED -> {
                val updatedProcessList = getUpdatedProcessList(maintenance.automated, process)
                maintenanceCache.accept(
                    Optional.Some(maintenance.copy(automated = updatedProcessList))
                )
            }

            MaintenanceItemType.FUNCTIONAL -> {
                val updatedProcessList = getUpdatedProcessList(maintenance.functional, process)
                maintenanceCache.accept(
                    Optional.Some(maintenance.copy(functional = updatedProcessList))
                )
            }

            // All three manual item types share the single manual list.
            MaintenanceItemType.MANUAL_CHECK,
            MaintenanceItemType.MANUAL_VALUE,
            MaintenanceItemType.MANUAL_SELECT -> {
                val updatedProcessList = getUpdatedProcessList(maintenance.manual, process)
                maintenanceCache.accept(
                    Optional.Some(maintenance.copy(manual = updatedProcessList))
                )
            }

            MaintenanceItemType.FINAL -> {
                val updatedProcessList = getUpdatedProcessList(maintenance.`final`, process)
                maintenanceCache.accept(
                    Optional.Some(maintenance.copy(`final` = updatedProcessList))
                )
            }
        }
    }

    private fun getUpdatedProcessList(
        processList: List<MaintenanceProcess>, process: MaintenanceProcess
    ): List<MaintenanceProcess> = processList.replaceBy(process) { it.id == process.id }

    fun getMaintenance(): Observable<Optional<Maintenance>> = maintenanceCache

    fun invalidateCache() {
        maintenanceCache.accept(Optional.None())
    }
}
