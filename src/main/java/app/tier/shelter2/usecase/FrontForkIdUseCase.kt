/*
 * Validates front fork ids, decides for which vehicles the id must be shown or captured, and sends
 * ids to the vehicle data source. An id is a known type prefix (CT, YIY or QC-107121) followed by
 * a second part of fixed length: 6 for CT and YIY, 9 for QC. There are two validators, one for an
 * already split FrontForkId and one for a raw string. Only the split form also accepts an
 * 8-character QC part, which correctFrontForkId pads with a leading zero. Display and update
 * checks apply only to the four ES400 models listed.
 */
package app.tier.shelter2.usecase

import app.tier.shelter2.datasource.VehicleApiDataSource
import app.tier.shelter2.model.RepairSubcategory
import app.tier.shelter2.model.Symptom
import app.tier.shelter2.model.Vehicle
import app.tier.shelter2.ui.vehicledetails.frontforkid.FrontForkId
import io.reactivex.Completable
import javax.inject.Inject

class FrontForkIdUseCase
@Inject constructor(
    private val vehicleApiDataSource: VehicleApiDataSource
) {

    // Also read by isValidFrontForkId(FrontForkId); an entry without a matching branch in
    // isValidSecondPartOfId would always validate as false.
    val typeValues = listOf("CT", "YIY", "QC-107121")

    private val affectedScooters = listOf(
        Vehicle.Model.ES400,
        Vehicle.Model.ES400A_HIVE,
        Vehicle.Model.ES400B,
        Vehicle.Model.ES400C
    )

    private val frontForkRepairSubcategoryIds = listOf(227, 297, 403, 640, 1071, 1381)

    fun isValidFrontForkId(frontForkId: FrontForkId) =
        frontForkId.type in typeValues && isValidSecondPartOfId(frontForkId)

    // Raw-string check. For example, "CT123456" passes with 6 characters after CT, while
    // "QC-107121" plus "12345678" has only 8 characters after the 9-character prefix and fails
    // here.
    fun isValidFrontForkId(frontForkId: String) =
        isValidCTTypeId(frontForkId) || isValidYIYTypeId(frontForkId) || isValidQCTypeId(
            frontForkId)

    private fun isValidCTTypeId(frontForkId: String) =
        frontForkId.startsWith("CT") && isValidSecondPartOfCTTypeId(frontForkId)

    private fun isValidSecondPartOfCTTypeId(frontForkId: String) =
        frontForkId.substring(2).length == FRONT_FORK_ID_CT_SECOND_PART_LENGTH

    private fun isValidYIYTypeId(frontForkId: String) =
        frontForkId.startsWith("YIY") && isValidSecondPartOfYIYTypeId(frontForkId)

    private fun isValidSecondPartOfYIYTypeId(frontForkId: String) =
        frontForkId.substring(3).length == FRONT_FORK_ID_YIY_SECOND_PART_LENGTH

    private fun isValidQCTypeId(frontForkId: String) =
        frontForkId.startsWith("QC-107121") && isValidSecondPartOfQCTypeId(frontForkId)


    private fun isValidSecondPartOfQCTypeId(frontForkId: String) =
        frontForkId.substring(9).length == FRONT_FORK_ID_QC_SECOND_PART_LENGTH


    // Unlike the raw-string path, QC also accepts the misprinted 8-character length, which
    // correctFrontForkId later pads to 9.
    private fun isValidSecondPartOfId(frontForkId: FrontForkId) =
        when (frontForkId.type) {
            "QC-107121" -> {
                frontForkId.secondPartOfId.length == FRONT_FORK_ID_QC_SECOND_PART_LENGTH ||
                        frontForkId.secondPartOfId.length == FRONT_FORK_ID_MISPRINTED_QC_SECOND_PART_LENGTH
            }
            "CT" -> {
                frontForkId.secondPartOfId.length == FRONT_FORK_ID_CT_SECOND_PART_LENGTH
            }
            "YIY" -> {
                frontForkId.secondPartOfId.length == FRONT_FORK_ID_YIY_SECOND_PART_LENGTH
            }
            else -> false
        }

    fun shouldDisplayFrontForkId(vehicle: Vehicle) =
        isAffected(vehicle) && !vehicle.frontForkId.isNullOrBlank()

    // True when an affected model has no id yet; this is the opposite blank test to
    // shouldDisplayFrontForkId.
    fun isFrontForkIdUpdateNeeded(vehicle: Vehicle) =
        isAffected(vehicle) && vehicle.frontForkId.isNullOrBlank()

    // Example: an ES400B repaired under subcategory 403 with a symptom that needs a part returns
    // true; the same repair on a model outside affectedScooters returns false.
    fun isFrontForkIdUpdateNeededOnRepair(
        vehicle: Vehicle, repairSubcategory: RepairSubcategory, symptom: Symptom) =
        isAffected(vehicle) && repairSubcategory.id in frontForkRepairSubcategoryIds && symptom.needsPart

    // Sends FrontForkId.toString() as the stored value, so that format decides what the server
    // receives.
    fun updateVehicleFrontForkId(vehicleCode: Int, frontForkId: FrontForkId): Completable =
        vehicleApiDataSource.updateFrontForkId(vehicleCode, frontForkId.toString())

    fun updateVehicleFrontForkId(vehicleCode: Int, frontForkId: String): Completable =
        vehicleApiDataSource.updateFrontForkId(vehicleCode, frontForkId)

    // Example: type QC-107121 with part "12345678" becomes "012345678", reaching the 9-character
    // length; any other id is returned unchanged.
    fun correctFrontForkId(frontForkId: FrontForkId) =
        if (frontForkId.type == "QC-107121" && frontForkId.secondPartOfId.length == FRONT_FORK_ID_MISPRINTED_QC_SECOND_PART_LENGTH) {
            frontForkId.copy(secondPartOfId = "0${frontForkId.secondPartOfId}")
        } else {
            frontForkId
        }

    private fun isAffected(vehicle: Vehicle) = vehicle.model in affectedScooters

    companion object {
        private const val FRONT_FORK_ID_MISPRINTED_QC_SECOND_PART_LENGTH =  8
        private const val FRONT_FORK_ID_QC_SECOND_PART_LENGTH =  9
        private const val FRONT_FORK_ID_CT_SECOND_PART_LENGTH =  6
        private const val FRONT_FORK_ID_YIY_SECOND_PART_LENGTH =  6
    }

}
