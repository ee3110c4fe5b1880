package app.tier.shelter2.model

/**
 * One entry of the errors array in an API error body; code selects the app's reaction.
 */
data class ApiError(val code: Int)
