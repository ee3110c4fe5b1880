/*
 * Feedback variant that adds a label. Its uniqueId is "c" plus the id, so id 5 gives "c5".
 */
package app.tier.shelter2.model

data class CheckFeedback(
        override val id: Int,
        override val title: String,
        override val description: String,
        val label: String
) : Feedback() {
    override val idPrefix: String = "c"
}
