/*
 * Names the two kinds of scheduled maintenance: moped and scooter.
 */
package app.tier.shelter2.ui.vehicledetails.maintenance

enum class ScheduledMaintenanceType {
    MOPED_MAINTENANCE,
    SCOOTER_MAINTENANCE,
}
