/*
 * Lists the possible outcomes of identifying a scanned code: battery, vehicle or unknown.
 */
package app.tier.shelter2.ui.identify

sealed class IdentifiedObject {
    data class Battery(val batteryQrCode: String): IdentifiedObject()
    data class Vehicle(val vehicleCode: String): IdentifiedObject()
    object Unknown: IdentifiedObject()
}
