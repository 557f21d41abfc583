/*
 * Wraps one tool endpoint, chief_conversation_sync, on behalf of a single account. Every operation
 * goes through call, which checks the conversation id and account before sending an object built
 * from the fixed keys plus any extra fields. Recipient correction is a two-step flow:
 * recipientPage reads a page, and setRecipients writes a new set guarded by that page's revisions.
 * send, command and stopCommand all check their receipts against the client message key through
 * checkAcceptance. Where a response is checked and does not match, ChiefError.unreadable is raised
 * instead of returning partial data.
 */
package ai.selrira.chief.client.places

import ai.selrira.chief.client.ChiefError
import ai.selrira.chief.client.ChiefJson
import ai.selrira.chief.client.JourneyAttempt
import ai.selrira.chief.client.ToolClient
import ai.selrira.chief.client.get
import ai.selrira.chief.client.array
import ai.selrira.chief.client.bool
import ai.selrira.chief.client.int
import ai.selrira.chief.client.string
import ai.selrira.chief.client.places.ThreadChiefRouting.Choice
import ai.selrira.chief.contract.pre
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

/**
 * account is sent as expectedAccount on every call; a blank account only fails when an operation
 * runs, not at construction.
 */
class ConversationSync(private val tools: ToolClient, private val account: String) {
    /**
     * revision becomes expected_revision for setRecipients. copy holds the response's
     * conversation_id. next is non-null only when it equals the last choice's id.
     */
    data class RecipientPage(val revision: Int, val sourceRevision: Int, val membershipRevision: Int, val copy: String, val owner: String, val choices: List<Choice>, val selected: Set<String>, val canCorrect: Boolean, val next: String?, val reason: String?)
    /**
     * Entries in fields become top-level keys next to action and payload. Callers filter out nulls
     * only where a key must be absent, as the recipient methods do.
     */
    suspend fun call(conversation: String, action: String, payload: JsonElement? = null, fields: Map<String, Any?> = emptyMap(), attempt: JourneyAttempt? = null): JsonElement {
        pre(ChatApi.isId(conversation) && account.isNotBlank()) { "an account and exact conversation own every operation" }
        return tools.call("chief_conversation_sync", ChiefJson.objectOf("conversationId" to conversation, "expectedAccount" to account, "action" to action, "payload" to payload, *fields.entries.map { it.key to it.value }.toTypedArray()), attempt)
    }
    suspend fun recipientPage(conversation: String, message: String, discussion: String?, cursor: String?): RecipientPage {
        pre(ChatApi.isUuid(message)) { "an exact shared source" }
        // filterValues drops a null discussion or cursor, so those keys are omitted rather than
        // sent.
        val r = call(conversation, "recipient_page", fields = mapOf("messageId" to message, "discussionId" to discussion, "cursor" to cursor).filterValues { it != null })
        val copy = r["conversation_id"].string?.takeIf { ChatApi.isUuid(it) } ?: throw ChiefError.unreadable("recipient list")
        val owner = r["owner_id"].string?.takeIf { ChatApi.isUuid(it) } ?: throw ChiefError.unreadable("recipient list")
        // revision and membership_revision may be zero, but source_revision below must be at least
        // 1.
        val revision = r["revision"].int?.takeIf { it >= 0 } ?: throw ChiefError.unreadable("recipient list")
        val membershipRevision = r["membership_revision"].int?.takeIf { it >= 0 } ?: throw ChiefError.unreadable("recipient list")
        val source = r["source_revision"].int?.takeIf { it > 0 } ?: throw ChiefError.unreadable("recipient list")
        val corrects = r["can_correct"].bool ?: throw ChiefError.unreadable("recipient list")
        // A page holds at most 25 choices. If any element fails Choice.of, the whole page is
        // rejected.
        val selectedElements = r["choices"].array?.takeIf { it.size <= 25 } ?: throw ChiefError.unreadable("recipient list")
        val choices = selectedElements.map { Choice.of(it) ?: throw ChiefError.unreadable("recipient list") }
        val selectedRaw = r["recipient_user_ids"].array?.takeIf { it.size <= 20 } ?: throw ChiefError.unreadable("recipient list")
        val selectedSet = selectedRaw.map { it.string?.takeIf { id -> ChatApi.isUuid(id) } ?: throw ChiefError.unreadable("recipient list") }.toSet()
        val cursorNext = r["next_after"].string
        // The message id must come back lowercased, and the discussion must match exactly,
        // including null. A non-null next_after with an empty choices list fails, because
        // lastOrNull is null.
        if (r["schema"].string != "chief-recipients/v1" || r["message_id"].string != message.lowercase() || r["discussion_id"].string != discussion || (cursorNext != null && choices.lastOrNull()?.id != cursorNext) || selectedSet.size != selectedRaw.size) throw ChiefError.unreadable("recipient list")
        // reason is passed through unvalidated and may be null.
        return RecipientPage(revision, source, membershipRevision, copy, owner, choices, selectedSet, corrects, cursorNext, r["reason"].string)
    }
    suspend fun setRecipients(conversation: String, message: String, discussion: String?, page: RecipientPage, recipients: Set<String>) {
        // Only a page that allowed correction can be used. The 20-recipient bound matches the read
        // side.
        pre(page.canCorrect && recipients.size <= 20) { "a versioned author choice" }
        // Sorting gives a deterministic order, and the receipt must echo exactly this order.
        val normalized = recipients.sorted()
        val r = call(conversation, "set_recipients", ChiefJson.objectOf("schema" to "chief-recipients/v1", "source_revision" to page.sourceRevision, "membership_revision" to page.membershipRevision, "expected_revision" to page.revision, "recipient_user_ids" to normalized), mapOf("messageId" to message, "discussionId" to discussion).filterValues { it != null })
        // The revision must advance by exactly one: a page at revision 4 needs a receipt at
        // revision 5. If the recipient array is missing, the comparison is against null, so the
        // receipt is rejected. membership_revision is sent but not checked in the receipt.
        if (r["schema"].string != "chief-recipients/v1" || r["conversation_id"].string != page.copy || r["message_id"].string != message.lowercase() || r["discussion_id"].string != discussion || r["source_revision"].int != page.sourceRevision || r["revision"].int != page.revision + 1 || (r["recipient_user_ids"].array?.map { it.string } != normalized)) throw ChiefError.unreadable("recipient receipt")
    }
    /**
     * The action is send_answer only when answer_to is a JSON object. The key read from the
     * payload is the one checkAcceptance requires back.
     */
    suspend fun send(conversation: String, payload: JsonObject, attempt: JourneyAttempt?): JsonElement { val key = payload["client_message_key"].string; pre(key != null && key.isNotBlank()) { "a frozen command keeps its original key" }; val action = if (payload["answer_to"] is JsonObject) "send_answer" else "send"; val r = call(conversation, action, payload, attempt = attempt); checkAcceptance(r, key!!); return r }
    /**
     * Returns null only for a 404 carrying one of the two listed messages; every other ChiefError
     * propagates. The 200-character bound matches the frozen-key bound in checkAcceptance.
     */
    suspend fun command(conversation: String, key: String): JsonElement? { pre(key.isNotBlank() && key.length <= 200) { "reconcile the original key" }; return try { val r = call(conversation, "command", fields = mapOf("clientMessageKey" to key)); checkAcceptance(r, key); r } catch (e: ChiefError) { if (e.status == 404 && e.message in setOf("send_command_missing", "send command")) null else throw e } }
    suspend fun stopCommand(conversation: String, key: String): JsonElement {
        pre(key.isNotBlank() && key.length <= 200) { "stop only the original send key" }
        val r = call(conversation, "command_stop", fields = mapOf("clientMessageKey" to key))
        // The echoed key is checked before anything else, for both closed and open outcomes.
        if (r["requested_client_message_key"].string != key) throw ChiefError.unreadable("send stop receipt")
        // A closed command needs a UUID conversation_id and a non-blank closed_at, and it skips
        // checkAcceptance. Otherwise the receipt falls through to the normal acceptance check.
        if (r["command_closed"].bool == true) { if (!ChatApi.isUuid(r["conversation_id"].string.orEmpty()) || r["closed_at"].string.isNullOrBlank()) throw ChiefError.unreadable("send stop receipt"); return r }
        checkAcceptance(r, key)
        return r
    }
    // A receipt is accepted only for the requested key and a canonical, positively sequenced message.
    fun checkAcceptance(r: JsonElement, key: String) { val c = r["command"]; val frozen = c["client_message_key"].string; if (r["requested_client_message_key"].string != key || !ChatApi.isUuid(c["conversation_id"].string.orEmpty()) || !ChatApi.isUuid(c["message_id"].string.orEmpty()) || frozen.isNullOrBlank() || frozen.length > 200 || (frozen != key && r["frozen_payload_matches"].bool != true) || (c["message_seq"]?.toString()?.toLongOrNull() ?: 0L) <= 0L) throw ChiefError.unreadable("canonical send acceptance") }
    /**
     * The message id must echo exactly, without the lowercasing used for recipients. The revision
     * must go from n to n+1, the text must round-trip unchanged, and
     * admitted_instructions_unchanged must be true.
     */
    suspend fun edit(conversation: String, message: String, revision: Int, text: String): JsonElement { pre(ChatApi.isUuid(message) && revision > 0 && text.isNotBlank() && text.length <= 60000) { "an edit freezes the exact message revision and bounded text" }; val r = call(conversation, "edit", ChiefJson.objectOf("expected_revision" to revision, "text" to text), mapOf("messageId" to message)); if (r["message_id"].string != message || r["revision"].int != revision + 1 || r["text"].string != text || r["admitted_instructions_unchanged"].bool != true) throw ChiefError.unreadable("accepted message revision"); return r }
    /**
     * Unlike recipientPage, nulls here are not filtered out before being placed in fields. after
     * defaults to 0, meaning from the start.
     */
    suspend fun draft(conversation: String, generation: String? = null, after: Long = 0, discussion: String? = null): JsonElement { pre(generation == null || ChatApi.isUuid(generation)) { "an exact draft branch" }; pre(after >= 0) { "a nonnegative update cursor" }; return call(conversation, "draft_get", fields = mapOf("generation" to generation, "after" to after, "discussionId" to discussion)) }
    suspend fun branches(conversation: String, cursor: String?, discussion: String?): JsonElement { pre(cursor == null || ChatApi.isUuid(cursor)) { "an exact branch inventory cursor" }; return call(conversation, "draft_branches", fields = mapOf("cursor" to cursor, "discussionId" to discussion)) }
    /**
     * The codec is fixed. bytes is sent as the given string after a non-empty check only.
     */
    suspend fun publish(conversation: String, generation: String, update: String, bytes: String, discussion: String): JsonElement { pre(ChatApi.isUuid(generation) && ChatApi.isUuid(update) && bytes.isNotEmpty()) { "durable update identities and bytes" }; return call(conversation, "draft_update", ChiefJson.objectOf("generation" to generation, "update_id" to update, "codec" to "chief-draft-yjs/v1", "update" to bytes), mapOf("discussionId" to discussion)) }
    /**
     * Reporting a read requires visible to be true, so read=true with visible=false fails the
     * precondition. A delivered receipt sends visible as null. The toSet size comparison rejects
     * duplicate ids.
     */
    suspend fun receipt(conversation: String, messages: List<String>, read: Boolean, visible: Boolean = false): JsonElement { pre(messages.size in 1..500 && messages.all { ChatApi.isUuid(it) } && messages.toSet().size == messages.size && (!read || visible)) { "exact received or visible message identities, never a range" }; return call(conversation, "receipt", ChiefJson.objectOf("message_ids" to messages, "kind" to if (read) "read" else "delivered", "visible" to if (read) true else null)) }
}
