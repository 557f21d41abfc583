/*
 * Reuses a known thread or mounts one, opens the root's thread, restores reading at the root,
 * loads it, then reveals it.
 */
package ai.selrira.chief.places.chat

import ai.selrira.chief.client.places.WaitingQuestion
import ai.selrira.chief.places.spaces.SpaceDiscussionRef

// Open a thread inside the main space discussion. Skips when the open room
// changed meanwhile.
internal suspend fun ChatModel.openThreadInMain(
    known: ChatThread?,
    ref: SpaceDiscussionRef,
    root: String,
    waiting: WaitingQuestion?,
    worker: String?,
) {
    val thread = known ?: mountSpaceConversation(ref) ?: return
    if (spaces.open != ref || thread.discussion != "main") return
    // A worker equal to root, ignoring case, gives no anchor.
    val anchor = worker?.takeIf { !it.equals(root, ignoreCase = true) }
    thread.openThread(root, waiting != null, anchor, waiting)
    // Root "AB" restores at anchor "m-ab", offset 0.
    thread.reading.restoreAt(ChatReading.Anchor("m-${root.lowercase()}", 0))
    thread.load(root)
    if (spaces.open == ref && thread.discussion == "main") thread.reveal(root)
}
