/*
 * Holds the state for sharing memory out of a conversation. load fills the sources, the shared
 * conversations paired with their caps, and the spaces, and it can preselect the current
 * conversation as the destination. The UI toggles sources and sets the destination fields. target
 * resolves those fields into a destination, and canShare gates the share. share sends the chosen
 * sources and records either the result or the error. Every property is Compose state, so any UI
 * that reads one recomposes when it changes.
 */
package ai.selrira.chief.places.chat

import ai.selrira.chief.client.ChiefApi
import ai.selrira.chief.client.ChiefError
import ai.selrira.chief.client.places.ConversationRow
import ai.selrira.chief.client.places.MemoryShareTarget
import ai.selrira.chief.client.places.MemoryShared
import ai.selrira.chief.client.places.ShareSpan
import ai.selrira.chief.client.places.SpaceSummary
import ai.selrira.chief.client.places.capIn
import ai.selrira.chief.client.places.conversationCaps
import ai.selrira.chief.client.places.memory
import ai.selrira.chief.client.places.shareMemory
import ai.selrira.chief.client.places.sharedConversations
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/**
 * Sharing memory from a conversation: which sources, with whom (this conversation, someone by
 * email, or a space), for how long and under which label; then the cap that was made.
 */
class ChatShareMemory(private val row: ConversationRow?) {
    /** Where the share goes. */
    enum class To { CONVERSATION, PERSON, SPACE }

    /**
     * Loading only while load runs; a second load during it returns at once.
     */
    var state: SharingLoad by mutableStateOf(SharingLoad.Idle)
        private set
    var sources: List<String> by mutableStateOf(emptyList())
        private set
    var chosen: Set<String> by mutableStateOf(emptySet())
        private set
    /** Shared conversations, each with the cap id a share in it goes to. */
    var conversations: List<Pair<ConversationRow, String>> by mutableStateOf(emptyList())
        private set
    var spaces: List<SpaceSummary> by mutableStateOf(emptyList())
        private set
    var to: To by mutableStateOf(To.PERSON)
    var conversationCap: String? by mutableStateOf(null)
    var email: String by mutableStateOf("")
    var spaceId: String? by mutableStateOf(null)
    var span: ShareSpan by mutableStateOf(ShareSpan.WEEK)
    var label: String by mutableStateOf(row?.title?.let { "Memory for $it" } ?: "Memory")
    var sharing: Boolean by mutableStateOf(false)
        private set
    var shared: MemoryShared? by mutableStateOf(null)
        private set
    var error: String? by mutableStateOf(null)
        private set

    fun toggle(source: String) {
        chosen = if (source in chosen) chosen - source else chosen + source
    }

    private val target: MemoryShareTarget?
        get() = when (to) {
            // Resolves only when conversationCap matches a cap from the loaded conversations, so
            // before load this is null.
            To.CONVERSATION -> conversations.firstOrNull { it.second == conversationCap }
                ?.let { (c, cap) -> MemoryShareTarget.Conversation(cap, c.title) }
            // " a@b " trims to "a@b", length 3 and containing '@', so it is accepted; there is no
            // other address check.
            To.PERSON -> email.trim().takeIf { it.length in 3..254 && '@' in it }?.let { MemoryShareTarget.Person(it) }
            To.SPACE -> spaces.firstOrNull { it.id == spaceId }?.let { MemoryShareTarget.Space(it.id, it.name) }
        }

    val canShare: Boolean
        get() = !sharing && shared == null && chosen.size in 1..50 && label.trim().length in 1..200 && target != null

    /** What the share made, in words. */
    val madeWords: String
        get() = when (to) {
            To.CONVERSATION -> "Shared in the conversation. Whoever is in it can ask."
            To.PERSON -> "Shared with ${email.trim()}. Send them the link."
            To.SPACE -> "Shared in the space. Its members can ask."
        } + " " + span.words + "."

    suspend fun load(api: ChiefApi?) {
        if (state is SharingLoad.Loading) return
        if (api == null) {
            state = SharingLoad.Failed("Sign in to share memory.")
            return
        }
        state = SharingLoad.Loading
        // Only ChiefError is caught; on it, fields set by earlier calls in this block keep their
        // new values.
        state = try {
            sources = api.memory.coverage().sources.map { it.sourceName }.distinct()
            val caps = api.chat.conversationCaps()
            conversations = api.chat.sharedConversations().mapNotNull { c -> c.capIn(caps)?.let { c to it } }
            spaces = api.spaces.list()
            // A share from a shared conversation goes to it first.
            row?.capIn(caps)?.let { cap ->
                to = To.CONVERSATION
                conversationCap = cap
            }
            SharingLoad.Loaded
        } catch (e: ChiefError) {
            SharingLoad.Failed("What you can share couldn't be read. ${e.message}")
        }
    }

    suspend fun share(api: ChiefApi?): Boolean {
        // A missing destination returns false without clearing error.
        val goesTo = target ?: return false
        if (!canShare || api == null) return false
        sharing = true
        error = null
        return try {
            // Filtering sources keeps the load order, not the order of toggling; label is sent
            // untrimmed.
            shared = api.chat.shareMemory(sources.filter { it in chosen }, goesTo, label, span)
            true
        } catch (e: ChiefError) {
            error = e.message
            false
        } finally {
            // Runs on success and on failure, so canShare can become true again after an error.
            sharing = false
        }
    }
}
