/*
 * Gathers the vehicle operations that callers need in one place. Remote commands and reads go
 * straight to the vehicle data source, and issue and user lookups go to their repositories. Deploy
 * and ID checks are handed to the deploy, front-fork-ID and hardware-ID use cases. Hardware
 * capabilities are decided locally from fixed model lists and the vehicle type. Remote results
 * come back as RxJava Single or Completable streams that callers subscribe to, and the class holds
 * no mutable state.
 */
package app.tier.shelter2.usecase

import app.tier.shelter2.datasource.VehicleApiDataSource
import app.tier.shelter2.model.BatteryDrainage
import app.tier.shelter2.model.Issue
import app.tier.shelter2.model.ShelterUser
import app.tier.shelter2.model.UsageStatistics
import app.tier.shelter2.model.Vehicle
import app.tier.shelter2.model.VehicleHistory
import app.tier.shelter2.repository.IssueRepository
import app.tier.shelter2.repository.UserRepository

import io.reactivex.Completable
import io.reactivex.Single

class VehicleDetailsUseCase(
        private val dataSource: VehicleApiDataSource,
        private val issueRepository: IssueRepository,
        private val vehicleDeployUseCase: VehicleDeployUseCase,
        private val frontForkIdUseCase: FrontForkIdUseCase,
        private val hardwareIdUseCase: HardwareIdUseCase,
        private val userRepository: UserRepository
) {

    fun lock(vehicleId: String): Single<Vehicle> = dataSource.lock(vehicleId)

    fun unlock(
            vehicleId: String,
            autoUnlock: Boolean = false
    ): Single<Vehicle> = dataSource.unlock(vehicleId, autoUnlock)

    fun unlockFootpad(vehicleId: String): Single<Vehicle> = dataSource.footpadUnlock(vehicleId)

    fun ejectBattery(vehicleId: String): Single<Vehicle> = dataSource.batteryEject(vehicleId)

    fun unlockTrunk(vehicleId: String): Single<Vehicle> = dataSource.trunkUnlock(vehicleId)

    fun unlockHelmetBox(vehicleId: String): Single<Vehicle> = dataSource.helmetUnlock(vehicleId)

    fun flash(vehicleId: String): Single<Vehicle> = dataSource.flash(vehicleId)

    fun getVehicle(id: String): Single<Vehicle> = dataSource.getVehicleById(id)

    fun getVehicleStat(vehicleId: String): Single<UsageStatistics> =
            dataSource.getVehicleStat(vehicleId)

    fun getVehicleBatteryStats(vehicleId: String): Single<List<BatteryDrainage>> =
            dataSource.getVehicleBatteryStats(vehicleId)

    fun getVehicleHistory(vehicleId: String): Single<List<VehicleHistory>> =
            dataSource.getVehicleHistory(vehicleId)

    /**
     * Requests the READY_TO_DEPLOY state and reports true only if the vehicle returned by the
     * server actually carries that state; any other returned state yields false rather than an
     * error.
     */
    fun deployVehicle(id: String): Single<Boolean> {
        return dataSource.updateVehicleState(id, Vehicle.InternalState.READY_TO_DEPLOY)
                .map { it.state == Vehicle.InternalState.READY_TO_DEPLOY }
    }

    /**
     * Models whose footpad can be unlocked directly; shouldDisplayFootpadUnlock also shows the
     * option for battery-eject models.
     */
    private val vehiclesWithFootpadUnlock = listOf(
            Vehicle.Model.ES400,
            Vehicle.Model.ES400A_HIVE
    )

    /**
     * Models with an ejectable battery, used by hasSwappableBattery and, together with the footpad
     * list, by shouldDisplayFootpadUnlock.
     */
    private val vehiclesWithBatteryEject = listOf(
            Vehicle.Model.ES400B,
            Vehicle.Model.ES400C,
            Vehicle.Model.EB100,
            Vehicle.Model.EB100A,
            Vehicle.Model.NBA200
    )

    fun isDeployAvailable(vehicle: Vehicle): Boolean = vehicleDeployUseCase.isDeployAvailable(vehicle)

    /**
     * Emits true when every fetched issue is CLOSED; an empty issue list also gives true, since
     * all holds vacuously.
     */
    fun areAllIssuesClosed(vehicleId: String): Single<Boolean> {
        return issueRepository.getIssues(vehicleId)
                .map { issues ->
                    issues.all { issue -> issue.issueStatus == Issue.Status.CLOSED }
                }
    }

    /**
     * The two lists are joined on each call, so an ES400B shows the footpad option even though
     * hasUnlockableFootpad returns false for it.
     */
    fun shouldDisplayFootpadUnlock(vehicleModel: Vehicle.Model) =
            (vehiclesWithFootpadUnlock + vehiclesWithBatteryEject).contains(vehicleModel)

    fun hasUnlockableFootpad(model: Vehicle.Model) = vehiclesWithFootpadUnlock.contains(model)

    fun hasSwappableBattery(model: Vehicle.Model) = vehiclesWithBatteryEject.contains(model)

    fun hasUnlockableTrunk(vehicleType: Vehicle.Type) = vehicleType == Vehicle.Type.EMOPED

    /**
     * A missing helmet-box record is treated as having no helmet box.
     */
    fun hasHelmetBox(vehicle: Vehicle): Boolean {
        return vehicle.helmetBox?.hasHelmetBox ?: false
    }

    fun getUser(): Single<ShelterUser> = userRepository.getUser()

    fun isMaintenanceHistory(history: VehicleHistory): Boolean = history.isMaintenanceHistory()

    fun isFrontForkIdUpdateNeeded(vehicle: Vehicle): Boolean {
        return frontForkIdUseCase.isFrontForkIdUpdateNeeded(vehicle)
    }

    fun shouldDisplayFrontForkId(vehicle: Vehicle): Boolean {
        return frontForkIdUseCase.shouldDisplayFrontForkId(vehicle)
    }

    /**
     * Sorted by error code in ascending order into a new list, leaving the vehicle's own list
     * untouched.
     */
    fun getSortedIotErrors(vehicle: Vehicle) = vehicle.errors.sortedBy { it.errorCode }

    fun getSortedIotWarnings(vehicle: Vehicle) = vehicle.warnings.sortedBy { it.errorCode }

    fun updateIotBoxFirmware(vehicleId: String): Completable {
        return dataSource.updateIotBoxFirmware(vehicleId)
    }

    /**
     * Only e-scooters are offered the IoT box firmware update; every other type returns false.
     */
    fun isIotBoxFirmwareUpdateAvailable(vehicleType: Vehicle.Type) = vehicleType == Vehicle.Type.ESCOOTER

    fun isHardwareIdUpdateAvailable(vehicleType: Vehicle.Type) =
        hardwareIdUseCase.isHardwareIdUpdateAvailable(vehicleType)

    fun isHardwareIdUpdateNeeded(vehicle: Vehicle) =
        hardwareIdUseCase.isHardwareIdUpdateNeeded(vehicle)

    fun shouldDisplayHardwareId(hardwareId: String) =
        hardwareIdUseCase.shouldDisplayHardwareId(hardwareId)
}
