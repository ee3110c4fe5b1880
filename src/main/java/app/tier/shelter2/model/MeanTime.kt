/*
 * Holds daily, weekly and monthly averages, any of which may be null.
 */
package app.tier.shelter2.model

data class MeanTime(
    val dailyAvg: Double?,
    val weeklyAvg: Double?,
    val monthlyAvg: Double?,
)
