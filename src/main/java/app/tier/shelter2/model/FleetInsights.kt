/*
 * Splits vehicle insights into registered, in-repair and ready-to-deploy lists, and sets the
 * default sort (by time, ascending) plus an elapsed-days warning limit of 8.
 */
package app.tier.shelter2.model

data class FleetInsights(
    val registered: List<VehicleInsight>,
    val inRepair: List<VehicleInsight>,
    val readyToDeploy: List<VehicleInsight>
)

val FLEET_INSIGHTS_SORT_CRITERIA_DEFAULT_VALUE = FleetInsightsSortCriteria.SORT_BY_TIME

const val FLEET_INSIGHTS_SORT_ASCENDING_DEFAULT_VALUE = true

const val FLEET_INSIGHTS_ELAPSED_DAYS_COUNT_WARNING_LIMIT = 8
