/*
 * A feedback item for free-text input that adds placeholder text and uses the id prefix "i".
 */
package app.tier.shelter2.model

data class InputFeedback(
    override val id: Int,
    override val title: String,
    override val description: String,
    val placeholder: String
) : Feedback() {
  override val idPrefix = "i"
}
