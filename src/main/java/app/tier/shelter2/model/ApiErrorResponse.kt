/*
 * Data wrapper around a list of ApiError values, compared by that list.
 */
package app.tier.shelter2.model

data class ApiErrorResponse(val errors: List<ApiError>)
