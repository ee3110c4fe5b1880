/*
 * Pairs a warehouse's id and name with its count of fixed issues.
 */
package app.tier.shelter2.model

data class LeaderboardEntry(
    val warehouseId: Int,
    val warehouseName: String,
    val fixedIssueCount: Int
)
