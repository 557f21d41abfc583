package ai.selrira.chief.places.chat

import ai.selrira.chief.client.ChiefApi
import ai.selrira.chief.client.ChiefError
import ai.selrira.chief.client.places.ChatListeningState
import ai.selrira.chief.client.places.chatListening
import ai.selrira.chief.client.places.listeningWords
import ai.selrira.chief.contract.Boundary
import ai.selrira.chief.contract.invariant
import ai.selrira.chief.contract.pre
import ai.selrira.chief.theme.UndoHolds
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/**
 * Whether Chief listens in one chat, as read from the API, and the choice to
 * change it. Turning Chief off is held back for a while so it can be undone.
 */
class ChatListeningModel internal constructor(
    private val api: ChiefApi?,
    private val conversationId: String?,
    private val spaceId: String?,
    private val scope: CoroutineScope,
    holds: UndoHolds? = null,
    private val changed: suspend () -> Unit,
) {
    /**
     * Holds a chosen Off while it can still be undone. Without one from the
     * caller, the model keeps its own on the main dispatcher.
     */
    val holds: UndoHolds = holds ?: UndoHolds(CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate + (Boundary.work)))

    /** The chat's listening state as last read or saved. */
    var state by mutableStateOf<ChatListeningState?>(null)

    var error by mutableStateOf<String?>(null)

    /** True while a save other than a held Off is in flight. */
    var saving by mutableStateOf(false)

    /** What this chat is called, for the context line. */
    var placeName by mutableStateOf("")

    /** Bumped per request, so only the latest one may set [error]. */
    private var revision = 0

    /** True while an Off choice is held and can still be undone. */
    val offHeld get() = holds.held?.words == "Your Chief is off here"

    /** True once a state has loaded without error and nothing is saving. */
    val available get() = state != null && error == null && !saving

    /** The mode to show; a held Off already counts as off. */
    val mode: String? get() = when {
        offHeld -> "off"
        else -> state?.mode
    }

    /** The mode for the badge, in words. */
    val modeWords: String
        get() = if (error != null) "Status unavailable"
        else mode?.let(::listeningWords) ?: "Checking…"

    /** What Chief is busy with, or null when it is off or the status is unknown. */
    val activity: String?
        get() = if (error != null || mode == "off") null
        else when (state?.status) {
            "working" -> "Working…"
            "waiting" -> "Waiting for a device"
            "awaiting_reply" -> "Waiting for a reply"
            "catching_up" -> "Catching up…"
            null -> null
            else -> null
        }

    /** Where Chief is, in words, or null while the chat has no name yet. */
    val contextWords: String?
        get() {
            // A blank name counts as no name yet.
            val name = placeName.takeIf { it.isNotBlank() } ?: return null
            return ChiefHereWords.context(name, spaceId != null)
        }

    /** A held Off never overlaps another save. */
    fun checkInvariant() {
        invariant(!offHeld || !saving) { "Off is held only while nothing else saves" }
    }

    /** Refreshes the state and calls [changed] when the followers differ from before. */
    suspend fun read() {
        val api = api ?: return
        // A held Off does not set [saving], so a read can still land while it is held; [mode]
        // keeps showing off through [offHeld].
        if (saving)
            return // `save` sets the state once it lands.

        // Each read takes a new revision; a slower, older reply that lands after a newer request
        // is dropped instead of overwriting it.
        val r = ++revision
        try {
            val next: ChatListeningState = try {
                api.chatListening(conversationId, spaceId)
            } catch (e: Throwable) {
                // An unexpected failure still leaves a readable error behind.
                if (Boundary.fails(e)) {
                    // A failure while setting the message is contained, so the original exception
                    // is the one rethrown.
                    try {
                        if (r == revision) error = ChiefError.wentWrong().message
                    } catch (inner: Throwable) {
                        if (!Boundary.contains(inner)) throw inner
                    }
                }
                throw e
            }

            if (r == revision) {
                val previous = state
                state = next
                error = null
                // The first successful load never calls [changed]; only a later change in
                // followers does.
                if (previous != null && previous.followers != next.followers) changed()
            }
        } catch (e: ChiefError) {
            if (r == revision)
                error = e.message
        }
    }

    /**
     * Saves a participation mode. Off is held so it can still be undone;
     * any other mode undoes a held Off and is sent at once.
     */
    fun save(mode: String, saved: () -> Unit) {
        pre(mode in listOf("listening", "mention_only", "off")) { "one participation choice" }
        // Ignored while the state is unknown, an error shows, or another save is in flight.
        if (api == null || !available) return

        if (mode == "off") {
            // Already off, or an Off is already held.
            if (state?.mode == "off" || offHeld) {
                // Nothing is sent; the caller is told it is done at once.
                saved()
                return
            }
            // The hold's words must equal the text [offHeld] compares against; any other wording
            // would stop a held Off from counting as off.
            holds.hold("Your Chief is off here") {
                val r = ++revision
                // Cleared once the save lands, so a non-ChiefError thrown later, from [changed],
                // leaves no error for a save that succeeded.
                var failure: String? = ChiefError.wentWrong().message
                try {
                    state = api.chatListening(conversationId, spaceId, mode)
                    failure = null
                    if (r == revision) error = null
                    changed()
                    if (r == revision) error = null
                } catch (e: ChiefError) {
                    if (r == revision) error = e.message
                } catch (e: Throwable) {
                    if (r == revision) error = failure
                    throw e
                }
            }
            // Called as soon as the Off is held, before it is sent or could be undone.
            saved()
            checkInvariant()
            return
        }

        // Picking another mode cancels a pending Off, so that Off is never sent.
        if (offHeld) holds.undo()

        val r = ++revision
        // Set before launching so [available] turns false at once and a second save is refused
        // until this one ends.
        saving = true
        scope.launch {
            var failure: String? = ChiefError.wentWrong().message
            try {
                val next = api.chatListening(conversationId, spaceId, mode)
                state = next
                failure = null
                error = null
                saved()
                changed()
                if (r == revision) error = null
            } catch (e: ChiefError) {
                if (r == revision) error = e.message
            } catch (e: Throwable) {
                if (r == revision) error = failure
                throw e
            } finally {
                // Cleared on success, failure and cancellation alike, or [available] would stay
                // false for good.
                saving = false
            }
        }
        checkInvariant()
    }

    /** The listening mode in words, for this user when [isMe], otherwise for the follower [userId]. */
    fun words(userId: String, isMe: Boolean): String {
        if (error != null) return "Status unavailable"
        val theirs = if (isMe) mode
        else state?.followers?.find { it.userId == userId }?.mode

        return theirs?.let(::listeningWords) ?: "Status unavailable"
    }
}
