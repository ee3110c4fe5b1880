/*
 * Passes warehouse statistic, leaderboard and fleet requests straight through to the data source
 * as Singles, and adds two pure transforms for a FleetInsights already loaded. Filtering and
 * sorting each build a new FleetInsights by applying one rule to the registered, inRepair and
 * readyToDeploy lists alike. Neither touches the data source, so they can be chained in either
 * order on the result of getFleetOfWarehouse.
 */
package app.tier.shelter2.usecase

import app.tier.shelter2.datasource.WarehouseApiDataSource
import app.tier.shelter2.model.FleetInsights
import app.tier.shelter2.model.FleetInsightsSortCriteria
import app.tier.shelter2.model.LeaderboardEntry
import app.tier.shelter2.model.VehicleInsight
import app.tier.shelter2.model.WarehouseStat
import io.reactivex.Single

class WarehouseUseCase(private val dataSource: WarehouseApiDataSource) {
    fun getWarehouseStatistic(warehouseId: Int): Single<WarehouseStat> = dataSource.getWarehouseStatistic(warehouseId)

    fun getWarehouseLeaderboard(): Single<List<LeaderboardEntry>> = dataSource.getWarehouseLeaderboard()

    fun getFleetOfWarehouse(warehouseId: Int): Single<FleetInsights> = dataSource.getFleetOfWarehouse(warehouseId)

    /**
     * An empty filter returns the same instance; otherwise each list keeps entries whose
     * vehicleCode, as text, contains the filter anywhere, so "12" keeps codes 12 and 3120 but
     * drops 21.
     */
    fun filteredFleetInsights(fleetInsights: FleetInsights, filterString: String): FleetInsights =
        filterString.takeIf { filterString.isNotEmpty() }?.let {
            FleetInsights(
                registered = fleetInsights.registered.filter { it.vehicleCode.toString().contains(filterString) },
                inRepair = fleetInsights.inRepair.filter { it.vehicleCode.toString().contains(filterString) },
                readyToDeploy = fleetInsights.readyToDeploy.filter { it.vehicleCode.toString().contains(filterString) }
            )
        } ?: fleetInsights

    // The flag selects descending order when sorting by time, but ascending order when sorting by name.
    fun sortedFleetInsights(
        fleetInsights: FleetInsights,
        sortPreferences: Pair<FleetInsightsSortCriteria, Boolean>
    ): FleetInsights =
        with(sortPreferences) {
            // Each branch sorts all three lists by one key; Kotlin's sortedBy and
            // sortedByDescending are stable, so entries with equal keys keep their incoming order.
            when (first) {
                // A false flag passes the takeIf and sorts by ascending date; true makes takeIf
                // yield null, so the elvis falls through to sortedByDescending.
                FleetInsightsSortCriteria.SORT_BY_TIME ->
                    FleetInsights(
                        registered = second.takeIf { it.not() }?.let { fleetInsights.registered.sortedBy { it.date } }
                            ?: fleetInsights.registered.sortedByDescending { it.date },
                        inRepair = second.takeIf { it.not() }?.let { fleetInsights.inRepair.sortedBy { it.date } }
                            ?: fleetInsights.inRepair.sortedByDescending { it.date },
                        readyToDeploy = second.takeIf { it.not() }?.let { fleetInsights.readyToDeploy.sortedBy { it.date } }
                            ?: fleetInsights.readyToDeploy.sortedByDescending { it.date }
                    )

                // Here the takeIf test is inverted: a true flag sorts codes 30, 7, 15 as 7, 15,
                // 30, while false gives 30, 15, 7.
                FleetInsightsSortCriteria.SORT_BY_NAME ->
                    FleetInsights(
                        registered = second.takeIf { it }
                            ?.let { fleetInsights.registered.sortedBy { it.vehicleCode } }
                            ?: fleetInsights.registered.sortedByDescending { it.vehicleCode },
                        inRepair = second.takeIf { it }?.let { fleetInsights.inRepair.sortedBy { it.vehicleCode } }
                            ?: fleetInsights.inRepair.sortedByDescending { it.vehicleCode },
                        readyToDeploy = second.takeIf { it }?.let { fleetInsights.readyToDeploy.sortedBy { it.vehicleCode } }
                            ?: fleetInsights.readyToDeploy.sortedByDescending { it.vehicleCode }
                    )
            }
        }
}
