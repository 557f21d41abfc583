/*
 * Holds one outgoing chat send as an immutable record, checking at construction that it has a
 * bounded key, some content, and bounded mention and chip counts. Derived properties read the
 * optional frozen JSON payload: voice memos come from its content blocks, and file names and
 * stored files come from its file selections, with stored files loaded only when both origin and
 * account are set. The status text combines the sealed state with the retry, attempt, stop and
 * uncertainty flags.
 */
package ai.selrira.chief.places.chat

import ai.selrira.chief.client.ChiefError
import ai.selrira.chief.client.array
import ai.selrira.chief.client.get
import ai.selrira.chief.client.string
import ai.selrira.chief.client.places.ChatChiefMention
import ai.selrira.chief.client.places.ChatRecipient
import ai.selrira.chief.client.places.ChatStoredFile
import ai.selrira.chief.client.places.ChatVoiceMemo
import ai.selrira.chief.contract.ContractKind
import ai.selrira.chief.contract.check
import ai.selrira.chief.contract.pre

import java.time.Instant

import kotlinx.serialization.json.JsonObject

/**
 * A chat message being sent from this device, with its delivery state. `uncertain` marks a
 * refused send whose outcome is not yet confirmed.
 */
data class ChatOutgoing(
    val key: String, val text: String, val attachments: List<Any> = emptyList(), val to: ChatRecipient? = null,
    val replyTo: String? = null, val replyLabel: String? = null, val chief: ChatChiefMention? = null,
    val state: State = State.Sending, val sentAt: Instant? = null, val recipients: List<Any> = emptyList(),
    val uncertain: Boolean = false, val mentions: List<Any> = emptyList(), val chips: List<Any> = emptyList(),
    val continuation: ChatContinuation? = null, val frozenPayload: JsonObject? = null,
    val origin: String? = null, val account: String? = null, val attempted: Boolean = false,
    val attempts: Int = 0, val retryAt: Long = 0, val stopped: Boolean = false,
    val stopRequested: Boolean = false, val settledUnsent: Boolean = false, val canonicalKey: String? = null,
    val messageSeq: Long? = null, val historyScope: ChatHistorySendScope? = null,
) {
    /**
     * Refused carries the reason that stateWords appends after its status prefix.
     */
    sealed class State {
        object Sending : State()
        object Sent : State()
        class Refused(val why: String) : State()
    }

    init {
        // The key must be 1 to 200 characters long, so an empty or 201-character key fails this
        // precondition.
        pre(key.isNotEmpty() && key.length <= 200) { "a send has its own key" }
        // Content can be text, the attachments list, or a non-empty attachments, content_blocks or
        // file_selections array in the frozen payload; empty text with no list and no payload
        // fails.
        pre(
            text.isNotEmpty() || attachments.isNotEmpty() ||
                frozenPayload?.get("attachments").array?.isNotEmpty() == true ||
                frozenPayload?.get("content_blocks").array?.isNotEmpty() == true ||
                frozenPayload?.get("file_selections").array?.isNotEmpty() == true
        ) { "words or durable image bytes" }
        pre(mentions.size <= 20 && chips.size <= 20) { "at most twenty mentions and twenty chips" }
    }

    /**
     * Computed once at construction, unlike the getters below, which re-read the payload on every
     * access.
     */
    val voiceMemos = ChatVoiceMemo.blocks(frozenPayload?.get("content_blocks"))

    /**
     * True for every Refused state, whatever uncertain or stopRequested say.
     */
    val waitsOnPerson: Boolean get() = state is State.Refused

    /** Names of the files selected in the frozen payload. */
    val pendingFileNames: List<String> get() =
        frozenPayload?.get("file_selections").array.orEmpty()
            .mapNotNull { it.get("name").string }

    /** Stored files for the frozen payload's file selections; entries that fail to load are skipped. */
    val pendingFiles: List<ChatStoredFile> get() {
        // Without both origin and account no selection can be loaded, so the result is empty even
        // when the payload lists selections.
        val origin = origin ?: return emptyList()
        val account = account ?: return emptyList()
        return frozenPayload?.get("file_selections").array.orEmpty()
            .mapNotNull {
                // A ChiefError from one selection drops only that entry, and other exceptions
                // propagate.
                try {
                    ChatStoredFile.fromDraft(it, origin, account)
                } catch (e: ChiefError) {
                    null
                }
            }
    }

    /** Status line shown for this send. */
    val stateWords: String get() {
        val value = when (val currentState = state) {
            // Branch order matters: a send with retryAt > 0 shows the waiting text even if it was
            // never attempted.
            State.Sending -> when {
                retryAt > 0 -> "Waiting to send…"
                !attempted -> "Queued on this device"
                else -> "Sending…"
            }
            State.Sent -> "Sent"
            is State.Refused -> when {
                // A stop request outranks uncertainty, so the refusal reason is not shown while a
                // stop is being confirmed.
                stopRequested -> "Confirming stop…"
                uncertain -> "Send confirmation pending · ${currentState.why}"
                else -> "Not sent · ${currentState.why}"
            }
        }
        // Every branch yields a non-empty string, so this postcondition holds for all states.
        check(ContractKind.POSTCONDITION, value.isNotEmpty()) { "words" }
        return value
    }
}
