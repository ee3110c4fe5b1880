/*
 * Message records the code, so 42 yields "vehicleCode: 42".
 */
package app.tier.shelter2.exception

class UnknownVehicleModelException(vehicleCode: Int) :
        Exception("vehicleCode: $vehicleCode")
