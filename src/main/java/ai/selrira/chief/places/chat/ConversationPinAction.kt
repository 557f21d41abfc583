package ai.selrira.chief.places.chat

/**
 * Pins or unpins a conversation — the inverse of whatever the row currently shows, so one entry
 * point covers both directions.
 */
suspend fun sidebarRowPin(
    model: ChatModel,
    key: String,
    row: SidebarRow,
) {
    // The new value is derived from row.pinned, so a stale row flips its shown state.
    model.setPinned(key, !row.pinned)
}
