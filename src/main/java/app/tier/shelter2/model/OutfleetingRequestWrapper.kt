package app.tier.shelter2.model

/**
 * The wrapper object includes the outfleeting request with category and symptom.
 */
data class OutfleetingRequestWrapper(
    val request: OutfleetingRequest,
    val categoryName: String,
    val subcategoryName: String,
    val symptom: Symptom?
)
