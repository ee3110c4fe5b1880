/*
 * Base of the feedback variants. uniqueId is recomputed on each read as idPrefix followed by id.
 */
package app.tier.shelter2.model

sealed class Feedback {
    abstract val id: Int
    abstract val idPrefix: String
    abstract val title: String
    abstract val description: String

    val uniqueId: String
        get() = idPrefix + id
}
