/*
 * Fetches and reports battery damages through the battery damage data source, and holds the rules
 * for the free-text "Other" damage. An empty damage list is turned into a
 * NoBatteryDamagesException error, so callers get either a non-empty list or an error. Reports
 * send the description only for the "Other" damage, and isDecommissionAvailable holds the action
 * back until that description is non-blank.
 */
package app.tier.shelter2.usecase

import app.tier.shelter2.datasource.BatteryDamageApiDataSource
import app.tier.shelter2.exception.NoBatteryDamagesException
import app.tier.shelter2.model.BatteryDamage
import io.reactivex.Completable
import io.reactivex.Single
import javax.inject.Inject

class BatteryDetailsUseCase @Inject constructor(
    private val dataSource: BatteryDamageApiDataSource
) {

    fun getBatteryDamages(batteryId: String): Single<List<BatteryDamage>> =
        dataSource.getBatteryDamages(batteryId).flatMap { batteryDamages ->
            if (batteryDamages.isEmpty()) {
                Single.error(NoBatteryDamagesException())
            } else {
                Single.just(batteryDamages)
            }
        }

    fun reportBatteryDamage(
        batteryId: String,
        batteryDamage: BatteryDamage,
        otherDamageDescription: String
    ): Completable {
        return dataSource.reportBatteryDamage(
            batteryId = batteryId,
            damageId = batteryDamage.batteryDamageId,
            otherDamage = if (isOtherBatteryDamage(batteryDamage)) {
                otherDamageDescription
            } else {
                null
            }
        )
    }

    /**
     * Exact, case-sensitive match of the damage name against BATTERY_DAMAGE_OTHER.
     */
    fun isOtherBatteryDamage(selectedDamage: BatteryDamage) =
        selectedDamage.name == BATTERY_DAMAGE_OTHER

    /**
     * Example: any non-Other damage gives true whatever the text; Other with "  " gives false.
     */
    fun isDecommissionAvailable(selectedDamage: BatteryDamage, otherDamageDescription: String) =
        !isOtherBatteryDamage(selectedDamage) || otherDamageDescription.isNotBlank()

    companion object {
        const val BATTERY_DAMAGE_OTHER = "Other"
    }

}
