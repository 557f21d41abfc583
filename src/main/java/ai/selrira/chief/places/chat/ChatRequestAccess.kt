package ai.selrira.chief.places.chat

import ai.selrira.chief.client.ChiefApi
import ai.selrira.chief.client.ChiefError
import ai.selrira.chief.client.places.ConversationKind
import ai.selrira.chief.client.places.ConversationRow
import ai.selrira.chief.client.places.capIn
import ai.selrira.chief.client.places.conversationCaps
import ai.selrira.chief.client.places.requestAccess
import ai.selrira.chief.contract.invariant
import ai.selrira.chief.contract.pre

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

import kotlin.coroutines.coroutineContext

import kotlinx.coroutines.isActive

/**
 * Asks someone in a conversation you share for access, through the
 * conversation's cap. The client holds the words, the cap that allows
 * sending, the busy flag, the last error and the request that went through.
 */
class ChatRequestAccess(val conversation: ConversationRow) {
    var state: SharingLoad by mutableStateOf(SharingLoad.Idle)

    /** The conversation's cap, found before anything is asked. */
    var capId: String? by mutableStateOf(null)

    var words: String by mutableStateOf("")

    /** Sending the request. */
    var sending: Boolean by mutableStateOf(false)

    var error: String? by mutableStateOf(null)
    var requestId: String? by mutableStateOf(null)

    /**
     * Words of 1 to 4000 characters once trimmed. A set requestId blocks any further send from
     * this client.
     */
    val canSend: Boolean
        get() = capId != null && !sending && requestId == null && words.trim().length in 1..4000

    suspend fun load(api: ChiefApi?) {
        // A second load while one runs returns at once, so only one read is in flight.
        if (state is SharingLoad.Loading) return
        if (api == null) { state = SharingLoad.Failed("Sign in to ask for access."); return }
        val previous = state
        state = SharingLoad.Loading
        try {
            val found = conversation.capIn(api.chat.conversationCaps())
            // A request already sent keeps the cap it went through.
            if (found != null || requestId == null) capId = found
            state = if (found != null) SharingLoad.Loaded
                else SharingLoad.Failed("This conversation has ended, so nothing can be asked in it.")
        } catch (e: ChiefError) {
            state = SharingLoad.Failed("This conversation couldn't be read. ${e.message}")
        } finally {
            if (state is SharingLoad.Loading) {
                // Still Loading here means something other than a ChiefError ended the read. If
                // the coroutine was cancelled, the earlier state comes back rather than a failure,
                // so the screen is never left stuck loading.
                state = if (coroutineContext.isActive) SharingLoad.Failed(ChiefError.wentWrong().message) else previous
            }
        }
        checkInvariant()
    }

    suspend fun send(api: ChiefApi?): Boolean {
        // capId is read once into cap, so the request goes through the same cap that canSend
        // checked.
        val cap = capId ?: return false
        if (!canSend || api == null) return false
        error = null
        sending = true
        // Stays false only when something other than a ChiefError ended the request.
        var settled = false
        return try {
            requestId = api.chat.requestAccess(cap, words)
            settled = true
            true
        } catch (e: ChiefError) {
            settled = true
            error = e.message
            false
        } finally {
            sending = false
            if (!settled) error = ChiefError.wentWrong().message
            checkInvariant()
        }
    }

    fun checkInvariant() {
        invariant(requestId == null || capId != null) { "a request went through the conversation's cap" }
        // This allows up to 10000 characters, more than canSend lets through.
        invariant(words.length <= 10000) { "the person's words stay within what can be shown" }
    }

    init {
        pre(conversation.kind == ConversationKind.SHARED) { "a conversation with someone" }
        checkInvariant()
    }
}
