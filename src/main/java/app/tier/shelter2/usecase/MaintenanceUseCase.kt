/*
 * Passes maintenance creation, fetching, history, closing, item updates and cache clearing
 * straight to the repository as RxJava streams, and adds pure checks over a Maintenance's item
 * lists. Functional items come from one list. Manual items are split by type into three check
 * groups. The test drive is the first entry of the final list. "Incomplete" checks look for a
 * missing status, while "Finished" checks require each status to be in an allowed set. Failed,
 * repaired and replaced items from the automated, functional and manual lists decide whether the
 * result is celebrated.
 */
package app.tier.shelter2.usecase

import app.tier.shelter2.model.Maintenance
import app.tier.shelter2.model.MaintenanceItemType
import app.tier.shelter2.model.MaintenanceProcess
import app.tier.shelter2.model.MaintenanceProcessStatus
import app.tier.shelter2.model.PatchMaintenanceProcessResponse
import app.tier.shelter2.model.Vehicle
import app.tier.shelter2.model.filterFailed
import app.tier.shelter2.model.filterRepaired
import app.tier.shelter2.model.filterReplaced
import app.tier.shelter2.repository.MaintenanceRepository
import app.tier.shelter2.ui.vehicledetails.maintenance.ScheduledMaintenanceType
import app.tier.shelter2.utils.Optional

import io.reactivex.Observable
import io.reactivex.Single

class MaintenanceUseCase(private val repository: MaintenanceRepository) {

    fun createMaintenance(vehicleId: String): Single<Maintenance> {
        return repository.createMaintenance(vehicleId)
    }

    fun getMaintenance(vehicleId: String): Observable<Optional<Maintenance>> {
        return repository.getMaintenance(vehicleId)
    }

    fun getMaintenanceHistory(maintenanceId: Int): Single<Maintenance> {
        return repository.getMaintenanceHistory(maintenanceId)
    }

    fun closeMaintenance(vehicleId: String): Single<Maintenance> {
        return repository.closeMaintenance(vehicleId)
    }

    fun updateMaintenanceProcess(process: MaintenanceProcess): Single<PatchMaintenanceProcessResponse> {
        return repository.updateMaintenanceProcess(process)
    }

    /**
     * Holds no cache of its own; the repository owns what gets cleared.
     */
    fun invalidateCache() {
        repository.invalidateCache()
    }

    /**
     * Scans the whole functional list, not only the items getFunctionalChecks keeps, and an empty
     * list gives false.
     */
    fun isFunctionalCheckIncomplete(maintenance: Maintenance) =
        maintenance.functional.any { it.status == null }

    fun isManualCheck1Incomplete(maintenance: Maintenance) =
        getManualCheck1Items(maintenance).any { it.status == null }

    //Manual check 2 - Test Measure value
    fun isManualCheck2Incomplete(maintenance: Maintenance) =
        getManualCheck2Items(maintenance).any { it.status == null }

    //Manual check 3 - Mechanical Adjustment
    fun isManualCheck3Incomplete(maintenance: Maintenance) =
        getManualCheck3Items(maintenance).any { it.status == null }

    fun isTestDriveIncomplete(maintenance: Maintenance) =
        getTestDriveCheck(maintenance).status == null

    fun getFunctionalChecks(maintenance: Maintenance): List<MaintenanceProcess> =
        maintenance.functional.filter { it.type == MaintenanceItemType.FUNCTIONAL }

    /**
     * A null status or any status outside these three fails the check, while an empty list passes
     * because all() is true on no elements.
     */
    fun isFunctionalCheckFinished(functionalChecks: List<MaintenanceProcess>) =
        functionalChecks.all {
            it.status in listOf(
                MaintenanceProcessStatus.NO_ISSUE,
                MaintenanceProcessStatus.REPLACE,
                MaintenanceProcessStatus.FAIL
            )
        }


    fun getManualCheck1Items(maintenance: Maintenance): List<MaintenanceProcess> =
        maintenance.manual.filter { it.type == MaintenanceItemType.MANUAL_CHECK }

    /**
     * Stricter than the other groups: only NO_ISSUE counts, so any other status keeps this group
     * unfinished.
     */
    fun isManualCheck1Finished(manualChecks: List<MaintenanceProcess>) =
        manualChecks.all { it.status == MaintenanceProcessStatus.NO_ISSUE }

    fun getManualCheck2Items(maintenance: Maintenance): List<MaintenanceProcess> =
        maintenance.manual.filter { it.type == MaintenanceItemType.MANUAL_VALUE }

    //After measured value
    fun isManualCheck2Finished(manualChecks: List<MaintenanceProcess>) =
        manualChecks.all { it.value != null && it.status != null }

    /**
     * Bounds are inclusive, and a missing bound is left open. With min 10 and max 20, the value 20
     * passes and 20.5 fails. With only min 10, the value 25 passes.
     */
    fun validateMeasuredValue(process: MaintenanceProcess, value: Double): Boolean {
        val min = process.min
        val max = process.max

        return when {
            min != null && max != null -> value in (min..max)
            min != null -> value >= min
            max != null -> value <= max
            //if min and max are null, the check will pass in any case
            else -> true
        }
    }

    fun getManualCheck3Items(maintenance: Maintenance): List<MaintenanceProcess> =
        maintenance.manual.filter { it.type == MaintenanceItemType.MANUAL_SELECT }

    /**
     * Mechanical adjustments count as done when NO_ISSUE or ADJUSTED, so an adjusted item does not
     * block completion.
     */
    fun isManualCheck3Finished(manualChecks: List<MaintenanceProcess>) =
        manualChecks.all { it.status in listOf(MaintenanceProcessStatus.NO_ISSUE, MaintenanceProcessStatus.ADJUSTED) }

    /**
     * Expects the final list to hold at least one item; an empty list makes this and
     * isTestDriveIncomplete throw.
     */
    fun getTestDriveCheck(maintenance: Maintenance) =
        maintenance.final[0]

    /**
     * Joins the lists in the order automated, functional, manual; the final list is not searched.
     */
    fun getFailedItems(maintenance: Maintenance): List<MaintenanceProcess> =
        maintenance.automated.filterFailed() +
                maintenance.functional.filterFailed() +
                maintenance.manual.filterFailed()

    fun getRepairedItems(maintenance: Maintenance): List<MaintenanceProcess> =
        maintenance.automated.filterRepaired() +
                maintenance.functional.filterRepaired() +
                maintenance.manual.filterRepaired()

    fun getReplacedItems(maintenance: Maintenance): List<MaintenanceProcess> =
        maintenance.automated.filterReplaced() +
                maintenance.functional.filterReplaced() +
                maintenance.manual.filterReplaced()

    /**
     * True only when all three collections are empty; && stops at the first one that has items.
     */
    fun shouldCelebrate(maintenance: Maintenance) =
        getFailedItems(maintenance).isEmpty() &&
                getRepairedItems(maintenance).isEmpty() &&
                getReplacedItems(maintenance).isEmpty()

    /**
     * Only e-mopeds and e-scooters map to a schedule; any other type throws
     * IllegalArgumentException naming that type.
     */
    fun getScheduledMaintenanceType(vehicleType: Vehicle.Type): ScheduledMaintenanceType =
        when (vehicleType) {
            Vehicle.Type.EMOPED -> ScheduledMaintenanceType.MOPED_MAINTENANCE
            Vehicle.Type.ESCOOTER -> ScheduledMaintenanceType.SCOOTER_MAINTENANCE
            else -> throw IllegalArgumentException("Scheduled maintenance is not supported by this vehicle type: $vehicleType")
        }

}
