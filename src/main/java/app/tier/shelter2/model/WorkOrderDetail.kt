/*
 * Work order content whose feedbacks property merges both feedback kinds into one list.
 */
package app.tier.shelter2.model

data class WorkOrderDetail(
    val id: Int,
    val title: String,
    val description: String,
    val imageUrl: String?,
    val blockDeploy: Boolean,
    val inputFeedbacks: List<InputFeedback>,
    val checkFeedbacks: List<CheckFeedback>,
    val links: List<ExternalLink>
) {
    /**
     * Builds a new list on each access, with input feedbacks first.
     */
    val feedbacks: List<Feedback> get() = inputFeedbacks + checkFeedbacks
}
