package ai.selrira.chief.places.chat

/**
 * Click handler bound to one choice, so a cell can remember it.
 */
internal class EmojiReactionClickSecond(
    val dismiss: () -> Unit,
    val react: (emoji: String) -> Unit,
    val choice: ChatEmojiChoice,
) : () -> Unit {
    override fun invoke() {
        // Dismiss, then react with the chosen emoji.
        dismiss()
        react(choice.emoji)
    }
}
