package ai.selrira.chief.places.chat

/**
 * Mutes or unmutes a conversation — the inverse of whatever the row currently shows, as with
 * `ConversationPinAction`.
 */
suspend fun sidebarRowMute(
    model: ChatModel,
    row: SidebarRow,
) {
    // Unlike setPinned this takes the whole row; the new flag comes from row.muted.
    model.setMuted(row, !row.muted)
}
