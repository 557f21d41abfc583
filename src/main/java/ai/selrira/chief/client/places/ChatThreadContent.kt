package ai.selrira.chief.client.places

import ai.selrira.chief.client.ChatJson
import ai.selrira.chief.client.ChiefError
import ai.selrira.chief.client.ChiefJson
import ai.selrira.chief.client.get
import ai.selrira.chief.client.array
import ai.selrira.chief.client.bool
import ai.selrira.chief.client.string
import ai.selrira.chief.contract.pre
import kotlinx.serialization.json.JsonObject

/**
 * One page of a turn's activity, read from [cursor] backwards.
 *
 * The answer carries the cursor for the page before it. A page whose cursor is the one it
 * was asked with would be read again and again, so it is refused as unreadable.
 */
suspend fun ChatApi.turnActivity(
    conversationId: String,
    turnId: String,
    cursor: String,
): ThreadActivityPage {
    pre(ChatApi.isId(conversationId) && ChatApi.isId(turnId)) { "a conversation and its turn, by their ids" }
    // An empty cursor is refused, so this call always continues from a page already read.
    pre(cursor.length in 1..500) { "a cursor an earlier page gave" }

    val read = tools.call(
        "chief_turn_show",
        ChiefJson.objectOf(
            "conversationId" to conversationId,
            "turnId" to turnId,
            "activityBefore" to cursor,
        ),
    )
    // An answer without an activity list is refused, but an empty list is still a page.
    val entries = read["activity"].array
        ?: throw ChiefError.unreadable("chief_turn_show")
    val page = ThreadActivityPage(entries, ThreadJson.text(read, "activityBefore"))

    // A cursor that points where this page already started leads nowhere new.
    if (page.before == cursor) throw ChiefError.unreadable("chief_turn_show")
    return page
}

/**
 * A request's place: exactly one of a [conversation] and a [space], a conversation by its id
 * and a space by its id.
 */
fun requestPlaceOnly(conversation: String?, space: String?): JsonObject {
    // Both null or both set is refused. The request names one place, never two.
    pre((conversation == null) != (space == null)) { "exactly one of a conversation and a space" }
    pre(conversation == null || ChatApi.isId(conversation)) { "a conversation, by its id" }
    pre(space == null || (space.isNotBlank() && space.length <= 40)) { "a space, by its id" }
    return ChiefJson.objectOf("conversationId" to conversation, "spaceId" to space)
}

/**
 * A request's place plus the request itself, by its message's id, and optionally a retry
 * destination — what the calls that act on one request carry.
 */
fun requestPlace(
    conversation: String?,
    space: String?,
    message: String,
    retry: String? = null,
): JsonObject {
    pre((conversation == null) != (space == null)) { "exactly one of a conversation and a space" }
    pre(conversation == null || ChatApi.isId(conversation)) { "a conversation, by its id" }
    pre(space == null || (space.isNotBlank() && space.length <= 40)) { "a space, by its id" }
    pre(ChatApi.isUuid(message)) { "the request's message, by its id" }
    // "same" is the only destination accepted; null leaves the destination unset.
    pre(retry == null || retry == "same") { "a retry destination" }
    return ChiefJson.objectOf(
        "conversationId" to conversation,
        "spaceId" to space,
        "messageId" to message,
        "destination" to retry,
    )
}

/**
 * Stop a request. The answer says whether it was stopped and whether the stop was delegated.
 */
suspend fun ChatApi.stopRequest(
    conversationId: String?,
    spaceId: String?,
    messageId: String,
    /** Someone else's Chief, by its owner's id; when named, the stop carries it as the owner. */
    assignee: String? = null,
): RequestStopAnswer {
    pre(assignee == null || ChatApi.isUuid(assignee)) { "someone else's Chief, by its owner's id" }
    // The place is built even when an assignee replaces it, so the place and message checks always
    // run before the call.
    val place = requestPlace(conversationId, spaceId, messageId)
    // With an assignee, the owner is sent in place of the place object. Neither form carries a
    // retry destination.
    val arguments = if (assignee == null) place
    else ChiefJson.objectOf(
        "conversationId" to conversationId,
        "spaceId" to spaceId,
        "messageId" to messageId,
        "ownerId" to assignee,
    )
    val read = tools.call("chief_conversation_request_stop", arguments)

    // A "delegated" field counts unless it says false.
    val asked = ThreadJson.field(read, "delegated")
    // If getBool() yields null for a present field, the stop still counts as delegated. Only an
    // explicit false or a missing field gives false.
    val delegated = asked != null && asked.bool != false
    return RequestStopAnswer(stopped = read["stopped"].bool == true, delegated = delegated)
}

/**
 * Ask a Chief's owner about a request. `true` when the answer says the owner was asked or
 * the request is authorized.
 */
suspend fun ChatApi.askOwner(
    conversationId: String?,
    spaceId: String?,
    messageId: String,
    /** The Chief's owner, by id. */
    ownerId: String,
): Boolean {
    pre(ChatApi.isUuid(ownerId) && ChatApi.isUuid(messageId)) { "a request and the Chief's owner, by id" }
    val read = tools.call(
        "chief_conversation_request_allow",
        ChiefJson.objectOf(
            "conversationId" to conversationId,
            "spaceId" to spaceId,
            "messageId" to messageId,
            "ownerId" to ownerId,
        ),
    )
    // Either flag being true is enough. Missing or non-true flags give false.
    return read["asked"].bool == true || read["authorized"].bool == true
}

/**
 * Stop every request in one place. The answer lists the requests stopped and the ones
 * delegated, by id.
 */
suspend fun ChatApi.stopAllRequests(conversationId: String?, spaceId: String?): RequestsClearedAnswer {
    val read = tools.call(
        "chief_conversation_request_stop_all",
        requestPlaceOnly(conversationId, spaceId),
    )
    // A missing list reads as empty, and entries ChatJson.text gives null for are dropped without
    // error.
    return RequestsClearedAnswer(
        stopped = read["stopped"].array?.mapNotNull { ChatJson.text(it) } ?: emptyList(),
        delegated = read["delegated"].array?.mapNotNull { ChatJson.text(it) } ?: emptyList(),
    )
}

/**
 * Retry a request in its place. `true` only when the answer says it was retried.
 */
suspend fun ChatApi.retryRequest(
    conversationId: String?,
    spaceId: String?,
    messageId: String,
    /** Retry to the same destination as before. */
    sameModel: Boolean,
): Boolean {
    val read = tools.call(
        "chief_conversation_request_retry",
        requestPlace(conversationId, spaceId, messageId, retry = if (sameModel) "same" else null),
    )
    return read["retried"].bool == true
}

/**
 * Choose the work a request should use, or none for a fresh answer.
 */
suspend fun ChatApi.chooseRequestTask(
    conversationId: String?,
    spaceId: String?,
    promptMessageId: String,
    /** The work chosen, by its message's id; null asks for a fresh answer. */
    taskMessageId: String?,
): Boolean {
    pre(taskMessageId == null || ChatApi.isUuid(taskMessageId)) { "the work chosen, by its message's id" }
    val read = tools.call(
        "chief_conversation_request_task",
        ChiefJson.objectOf(
            "conversationId" to conversationId,
            "spaceId" to spaceId,
            "messageId" to requestPlace(conversationId, spaceId, promptMessageId)["messageId"].string,
            "taskMessageId" to taskMessageId,
            "fresh" to if (taskMessageId == null) true else null,
        ),
    )
    return read["chosen"].bool == true
}

/**
 * One page of a conversation's history before message number [before] (null for the newest
 * page), holding at most [limit] chapters, 1 to 50.
 */
suspend fun ChatApi.history(conversationId: String, before: Int? = null, limit: Int? = null): ThreadHistoryPage {
    pre(ChatApi.isId(conversationId)) { "a conversation is named by its id" }
    // Message numbers start at 1, so before = 1 is the smallest accepted value.
    pre(before == null || before >= 1) { "before is a positive message number" }
    pre(limit == null || limit in 1..50) { "a page of 1 to 50 chapters" }

    val read = tools.call(
        "chief_conversation_history",
        ChiefJson.objectOf(
            "conversationId" to conversationId,
            "before" to before,
            "limit" to limit,
        ),
    )
    val page = ThreadHistoryPage.of(read)

    // A page with more chapters than asked for is refused as unreadable.
    if (page.chapters.size > (limit ?: 50)) throw ChiefError.unreadable("chief_conversation_history")
    return page
}
