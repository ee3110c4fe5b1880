/*
 * Two result shapes: Check stores a boolean and Input stores a string, each keyed by its own
 * integer id.
 */
package app.tier.shelter2.model

sealed class FeedbackResult {
    data class Check(
            val workOrderFeedbackCheckId: Int,
            val value: Boolean
    ) : FeedbackResult()

    data class Input(
            val workOrderFeedbackInputId: Int,
            val value: String
    ) : FeedbackResult()
}
