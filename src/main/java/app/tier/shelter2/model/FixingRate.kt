/*
 * Groups three integer counts, labelled daily, weekly and monthly, into one immutable value.
 */
package app.tier.shelter2.model

data class FixingRate(val dailyCount: Int, val weeklyCount: Int, val monthlyCount: Int)
