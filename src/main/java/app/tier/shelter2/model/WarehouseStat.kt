/*
 * Plain snapshot of a warehouse's repair figures and remaining work counts.
 */
package app.tier.shelter2.model

data class WarehouseStat(
    val fixingRate: FixingRate,
    val meanTime: MeanTime,
    val remainingIssues: Int,
    val remainingScooters: Int,
    val waitListSize: Int
)
