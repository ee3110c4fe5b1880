/*
 * Turns typed or scanned identifiers into vehicle lookups. getVehicle checks the trimmed length,
 * sorts the code by length and characters into one query field, and asks the data source for the
 * vehicle. identifyObjectBy sorts QR text into vehicle, battery or unknown.
 */
package app.tier.shelter2.usecase

import app.tier.shelter2.datasource.VehicleApiDataSource
import app.tier.shelter2.model.Vehicle
import app.tier.shelter2.ui.identify.IdentifiedObject
import io.reactivex.Single
import java.util.Locale

class IdentifyUseCase(private val apiDataSource: VehicleApiDataSource) {

    fun isStateAllowed(state: Vehicle.ExternalState): Boolean = state in listOf(
        Vehicle.ExternalState.MAINTENANCE,
        Vehicle.ExternalState.DAMAGED,
        Vehicle.ExternalState.INACTIVE,
        Vehicle.ExternalState.TESTING,
        Vehicle.ExternalState.GPS_ISSUE,
        Vehicle.ExternalState.OUT_OF_ORDER
    )

    fun isModelSupported(model: Vehicle.Model) = model != Vehicle.Model.UNKNOWN

    fun getVehicle(code: String): Single<Vehicle> {
        // A length outside the accepted set fails here, before any parsing, as an error Single
        // rather than a thrown exception.
        if (!validateCode(code)) return Single.error(IllegalArgumentException("Code validation failed"))

        // A six-character code that is neither all digits nor holds a letter matches no parser, so
        // it ends in an error.
        val type = parseCode(code.trim())
            ?: return Single.error(IllegalArgumentException("Code parsing failed"))

        // The CodeType subclass sets at most one of these arguments and leaves the rest null.
        // License plates are upper-cased with the default locale.
        return apiDataSource.getVehicleByQuery(
            type.vehicleCode,
            type.iotId,
            type.vin,
            type.licensePlate?.toUpperCase(Locale.getDefault())
        )
    }

    fun registerVehicle(id: String): Single<Vehicle> {
        return apiDataSource.updateVehicleState(id, Vehicle.InternalState.REGISTERED)
    }

    private fun validateCode(code: String): Boolean {
        val trimmedCode = code.trim()
        // These seven lengths are the union of the lengths the parsers in parseCode accept.
        return trimmedCode.length == 5 ||
                trimmedCode.length == 6 ||
                trimmedCode.length == 8 ||
                trimmedCode.length == 14 ||
                trimmedCode.length == 15 ||
                trimmedCode.length == 16 ||
                trimmedCode.length == 17
    }

    private fun parseCode(code: String): CodeType? {
        // Parsers run in list order, so 123456 becomes a VehicleCode before the license-plate
        // check, while ABC123 falls through to LicensePlate.
        val parsers = listOf(
            CodeParser(
                mapper = { CodeType.VIN(it) },
                validator = { it.length == 8 || it.length == 14 || it.length == 17 }),  // VIN:
            CodeParser(
                mapper = { CodeType.IotId(it) },
                validator = { it.length == 15 || it.length == 16 }),  // IotID:
            CodeParser(
                mapper = { CodeType.VehicleCode(it) },
                validator = { it.length == 5 || (it.length == 6 && it.all { c -> c.isDigit() }) }),  // VehicleCode:
            CodeParser(
                mapper = { CodeType.LicensePlate(it) },
                validator = { it.length == 6 && it.any { c -> c.isLetter() } })   // License plate:
        )
        return parsers.firstOrNull { it.validator(code) }?.mapper?.invoke(code)
    }

    fun identifyObjectBy(qrScanResult: String): IdentifiedObject {
        // Vehicle QR text must end in a slash, two letters and digits, so x/AB123 yields the id
        // 123 from the first group.
        tierVehicleQrRegex.matchEntire(qrScanResult)?.groups?.get(1)?.value?.let {
            return IdentifiedObject.Vehicle(it)
        }

        // This runs only when the vehicle pattern fails, and a match passes the whole scanned
        // text.
        tierBatteryQrRegex.matchEntire(qrScanResult)?.value?.let {
            return IdentifiedObject.Battery(it)
        }

        return IdentifiedObject.Unknown
    }

    private class CodeParser(val mapper: (String) -> CodeType, val validator: (String) -> Boolean)

    private sealed class CodeType(
        val vehicleCode: Int? = null,
        val iotId: String? = null,
        val vin: String? = null,
        val licensePlate: String? = null
    ) {
        /**
         * toIntOrNull leaves vehicleCode null when a five-character code holds non-digits.
         */
        class VehicleCode(code: String) : CodeType(vehicleCode = code.toIntOrNull())
        class IotId(id: String) : CodeType(iotId = id)
        class VIN(vin: String) : CodeType(vin = vin)
        class LicensePlate(license: String) : CodeType(licensePlate = license)
    }

    companion object {
        /** Regex to check if EXTERNAL_vehicleID was scanned */
        private val tierVehicleQrRegex = Regex(".*\\/[A-Za-z]{2}(\\d+)\$")

        /** Regex to check if Battery-Qr was scanned */
        private val tierBatteryQrRegex =
            Regex("^[A-Za-z]+-[A-Za-z\\d]+-\\d+-[A-Za-z\\d.]+-[A-Za-z\\d.]+-[A-Za-z\\d]+\$")
    }
}
