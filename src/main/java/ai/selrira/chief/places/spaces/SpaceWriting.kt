package ai.selrira.chief.places.spaces

/**
 * Everything written into a Space that is kept against a crash: the drafts,
 * their mentions and reply targets per discussion, and the outbox.
 *
 * No image is kept here; only words and small references are saved.
 */
data class SpaceWriting(
    val drafts: Map<SpaceDiscussionRef, String> = emptyMap(),
    val mentions: Map<SpaceDiscussionRef, List<SpaceMentionChoice>> = emptyMap(),
    val replies: Map<SpaceDiscussionRef, SpaceReplySelection> = emptyMap(),
    val outgoing: List<SpaceOutgoing> = emptyList(),
)
