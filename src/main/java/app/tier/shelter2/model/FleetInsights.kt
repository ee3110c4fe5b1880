package app.tier.shelter2.model

/**
 * Three independent lists; nothing here stops one vehicle appearing in several.
 */
data class FleetInsights(
    val registered: List<VehicleInsight>,
    val inRepair: List<VehicleInsight>,
    val readyToDeploy: List<VehicleInsight>
)
