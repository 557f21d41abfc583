/*
 * Fetches one bounded window of a conversation's history from the owner API and turns it into a
 * ConversationHistoryResponse. The preconditions are checked first, then the query is built from
 * the chosen selector and flags, and one GET is sent with a projection header and, when work ids
 * are given, a header listing them. The parsed reply is then checked against the request: an exact
 * anchor or a human waypoint must appear among the returned page's messages, or the call throws
 * ChiefError.unreadable.
 */
package ai.selrira.chief.client.places

import ai.selrira.chief.client.ChiefError
import ai.selrira.chief.client.get
import ai.selrira.chief.client.string
import ai.selrira.chief.contract.pre

internal suspend fun conversationHistory(
    api: ChatApi,
    conversationId: String,
    expectedAccount: String,
    requestedDiscussion: String,
    access: ConversationOpenAccess,
    page: String? = null,
    around: String? = null,
    after: Long? = null,
    incarnation: String? = null,
    thread: String? = null,
    limit: Int = 100,
    factsOnly: Boolean = false,
    inheritedThreadId: Boolean = false,
    requestSupervision: Boolean = false,
    workIds: List<String> = listOf(),
    maxBytes: Int = 17 * 1024 * 1024,
    humanTurn: String? = null,
    previousTurn: Boolean = false,
    exactAnchorPresent: Boolean = false
): ConversationHistoryResponse {
    pre(ConversationOpen.supportsTarget(conversationId) && expectedAccount.isNotBlank()) {
        "the original account and exact destination" }
    // The limit runs from 1 to 100, and at most one of page, around, after and humanTurn may be
    // set, so page "3" together with an around id fails.
    pre(limit in 1..<101 && listOfNotNull(page, around, after, humanTurn).size <= 1) {
        "one bounded history selector" }
    // A resume from a position needs a UUID conversation, a non-blank incarnation and LIVE access,
    // because the query below sends that incarnation with it.
    pre(after == null || (
        ChatApi.isUuid(conversationId) && incarnation?.isNotBlank() == true &&
            access == ConversationOpenAccess.LIVE
        )) { "a resume names the admitted viewer copy and its original incarnation" }
    pre(!factsOnly || listOfNotNull(page, around, after).isEmpty()) {
        "facts are independent of transcript paging" }
    pre(around == null || ChatApi.isUuid(around)) { "an exact message anchor" }
    pre(!exactAnchorPresent || (
        around != null && ConversationOpen.mainWindow(requestedDiscussion) == null
        )) { "a route lookup identifies an exact Main anchor" }
    val query = buildList {
        this += "expectedAccount" to expectedAccount; this += "access" to access.wire
        this += "limit" to limit.toString(); if (factsOnly) this += "messages" to "none"
        // Own-window facts are asked for only in a facts-only call that names neither a thread nor
        // work ids.
        if (inheritedThreadId && factsOnly && thread == null && workIds.isEmpty())
            this += "own_window_facts" to "1"
        // Work details need a facts-only LIVE call on a UUID conversation with an incarnation, and
        // at most 100 ids, each a UUID.
        if (workIds.isNotEmpty()) { val shared = factsOnly
            && access == ConversationOpenAccess.LIVE
            && ChatApi.isUuid(conversationId) && incarnation?.isNotBlank() == true
            && workIds.size <= 100 && workIds.all(ChatApi::isUuid)
            pre(shared) { "bounded work details from the signed shared copy" }
            this += "incarnation" to requireNotNull(incarnation)
            this += if (thread == null) "nonSpace" to "1" else "space" to thread
        }; if (requestSupervision) this += "background" to "1"
        // Because && binds tighter than ||, a non-UUID id other than "default" folds to roots on
        // its own, without a thread or a "main" discussion.
        if (ConversationOpen.mainWindow(requestedDiscussion) == null &&
            (requestedDiscussion == "main" ||
                thread != null || !ChatApi.isUuid(conversationId) && conversationId != "default")
        ) this += "fold" to "roots"
        if (humanTurn != null) { pre(ChatApi.isUuid(humanTurn) && !factsOnly) {
                "a waypoint starts at one visible message" }
            this += (if (previousTurn) "previous_human" else "next_human") to humanTurn
        }; ConversationOpen.mainWindow(requestedDiscussion)
            ?.let { this += "discussion_id" to it }
        // A page that parses as a Long is sent as a "before" cursor, so "42" becomes before=42,
        // and any other text is sent as an opaque page token.
        page?.let { this += (if (it.toLongOrNull() != null) "before" else "page") to it }
        around?.let { this += "around" to it }; after?.let {
            this += "after" to it.toString()
            this += "incarnation" to incarnation!!
            this += if (thread == null) "nonSpace" to "1" else "space" to thread
        }
    }
    val reply = api.owner.getBounded("/conversations/$conversationId/history", query,
        15L, maxBytes,
        headers = mapOf(
        "X-Chief-Work-Projection" to "message-window-v1") +
        if (workIds.isEmpty()) emptyMap() else mapOf(
            "X-Chief-Work-Messages" to workIds.joinToString(",")))
    val json = reply.first
    // An anchor or waypoint lookup without a Main window takes the label from the reply.
    return ConversationHistoryResponse.of(json, expectedAccount, conversationId,
        if ((exactAnchorPresent || humanTurn != null) &&
            ConversationOpen.mainWindow(requestedDiscussion) == null)
            (get(json, "discussion_id").string)
        else requestedDiscussion, access, limit,
        after, incarnation, factsOnly, thread, reply.second.toInt()).also {
            // The check `!= false` treats a missing page or message list like an absent anchor, so
            // both throw.
            if (exactAnchorPresent && it.opened?.page?.messages
                    ?.none { message -> message.id.equals(around, ignoreCase = true) } != false)
                throw ChiefError.unreadable("exact thread anchor")
        }.let { opened ->
            if (humanTurn == null) opened else {
                // The reply names the waypoint, which must be a message of the returned page.
                val waypoint = get(json, "waypoint_id").string
                    ?: throw ChiefError.unreadable("human message waypoint")
                // Waypoint ids are compared ignoring case, as anchor ids are above.
                if (!ChatApi.isUuid(waypoint) || opened.opened?.page?.messages
                        ?.none { it.id.equals(waypoint, ignoreCase = true) } != false)
                    throw ChiefError.unreadable("human message window")
                opened.copy(waypoint = waypoint)
            }
        }
}
