/*
 * Message puts vehicleModel.model after the text "for vehicle model: ".
 */
package app.tier.shelter2.exception

import app.tier.shelter2.model.Vehicle

class NoIssuesRegisteredException(vehicleModel: Vehicle.Model) :
        Exception("for vehicle model: ${vehicleModel.model}")
