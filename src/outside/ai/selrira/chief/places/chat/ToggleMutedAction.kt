/*
 * Flips mute by passing the negation of the row's current flag, so muted true sends false.
 */
package ai.selrira.chief.places.chat

class ToggleMutedAction(
    private val chat: ChatModel,
    private val row: SidebarRow,
) {
    suspend operator fun invoke() {
        chat.setMuted(row, !row.muted)
    }
}
