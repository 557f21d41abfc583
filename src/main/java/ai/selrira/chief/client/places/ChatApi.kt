package ai.selrira.chief.client.places

import ai.selrira.chief.client.ChatJson
import ai.selrira.chief.client.ChiefError
import ai.selrira.chief.client.ChiefJson
import ai.selrira.chief.client.CoreClient
import ai.selrira.chief.client.HeldAllow
import ai.selrira.chief.client.JourneyAttempt
import ai.selrira.chief.client.OwnerClient
import ai.selrira.chief.client.ToolClient
import ai.selrira.chief.client.get
import ai.selrira.chief.client.array
import ai.selrira.chief.client.int
import ai.selrira.chief.client.obj
import ai.selrira.chief.client.string
import ai.selrira.chief.client.isNull
import ai.selrira.chief.contract.ContractKind
import ai.selrira.chief.contract.check
import ai.selrira.chief.contract.post
import ai.selrira.chief.contract.pre
import java.time.Instant
import java.time.temporal.ChronoUnit
import java.util.UUID
import kotlinx.coroutines.flow.Flow
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull

/**
 * Conversation reads, chat sends, work controls, and cards.
 */
class ChatApi internal constructor(
    internal val tools: ToolClient,
    internal val core: CoreClient,
    internal val owner: OwnerClient,
) {
    /**
     * Reads the conversation directory.
     *
     * @param query Narrows the rows, when given.
     * @param attempt The attempt to resume; omit for a new read.
     */
    suspend fun directory(
        query: String? = null,
        attempt: JourneyAttempt? = null,
    ): Directory =
        readDirectory(tools, query, attempt)

    /** Reads one authorized conversation entry through the public tool contract. */
    suspend fun entry(conversationId: String): ConversationRow {
        pre(isId(conversationId)) { "a conversation is named by its id" }
        val value = tools.call(
            "chief_conversation_entry",
            ChiefJson.objectOf("conversationId" to conversationId),
        )
        // An answer without a conversation throws instead of returning an empty row.
        return value.get("conversation")
            ?.let { ConversationRow.of(it) }
            ?: throw ChiefError.unreadable("chief_conversation_entry")
    }

    suspend fun setMarkedUnread(
        conversationId: String,
        markedUnread: Boolean,
    ) {
        pre(isId(conversationId)) { "a conversation is named by its id" }
        tools.call(
            "chief_conversation_read",
            ChiefJson.objectOf(
                "conversationId" to conversationId,
                "markedUnread" to markedUnread,
            ),
        )
    }

    suspend fun archive(
        rowKey: String? = null,
        spaceId: String? = null,
        archived: Boolean,
        operationId: String? = null,
        expectedVersion: String? = null,
    ): ArchiveAnswer {
        // Exactly one target is named: either a directory row by its archive key, or a space.
        pre((rowKey == null) != (spaceId == null)) { "exactly one of a row and a space" }
        pre(
            rowKey == null ||
                DirectoryRows.archivable(rowKey),
        ) { "a row, by its archive key" }
        // A space id is 1..40 characters and is not checked by isId.
        pre(spaceId == null || (spaceId.isNotEmpty() && spaceId.length <= 40)) { "a space is named by its id" }
        // operationId goes only with archiving and must be a lowercase UUID. expectedVersion goes
        // only with unarchiving and is 1..80 characters. Either may be left out.
        pre(
            (
                operationId == null || (
                    archived && isUuid(operationId) &&
                        operationId == operationId.lowercase()
                )
            ) && (
                expectedVersion == null ||
                    (!archived && expectedVersion.length in 1..80)
            ),
        ) { "the options that go with the change" }
        val value = tools.call(
            "chief_conversation_archive",
            ChiefJson.objectOf(
                "rowKey" to rowKey,
                "spaceId" to spaceId,
                "archived" to archived,
                "operationId" to operationId,
                "expectedVersion" to expectedVersion,
            ),
        )
        return ArchiveAnswer.of(value, archived)
    }

    /** Reads the server-selected default chat through the public tool contract. */
    suspend fun defaultConversation(): String {
        val value = tools.call("chief_conversation_default")
        // Check:allow-stop-bleed:`conversationId` is wire data. This method
        // never reads or narrows Core authentication.
        val conversationId = value.get("conversationId").string
            ?.takeIf { it.isNotEmpty() }
            ?: throw ChiefError.unreadable("chief_conversation_default")
        // This always holds, because an empty id already threw above.
        check(ContractKind.POSTCONDITION, conversationId.isNotEmpty()) { "a default conversation" }
        return conversationId
    }

    /**
     * The default key is a new random UUID on each call. Two calls therefore share a key only when
     * the caller passes the same one.
     */
    suspend fun newConversation(
        title: String? = null,
        clientConversationKey: String = UUID.randomUUID().toString(),
    ): String {
        pre(
            clientConversationKey.isNotEmpty() &&
                clientConversationKey.length <= 200,
        ) { "a client conversation key" }
        pre(title == null || title.length <= 200) { "a title of at most 200 characters" }
        val value = tools.call(
            "chief_conversation_create",
            ChiefJson.objectOf(
                "clientConversationKey" to clientConversationKey,
                "title" to title,
            ),
        )
        // The id may come at the top level, or inside a conversation or a session.
        val conversationId = ChatJson.text(value.get("conversationId"))
            ?: ChatJson.text(value.get("conversation").get("id"))
            ?: ChatJson.text(value.get("session").get("id"))
            ?: throw ChiefError.unreadable("chief_conversation_create")
        check(ContractKind.POSTCONDITION, conversationId.isNotEmpty()) { "the new conversation's id" }
        return conversationId
    }

    /** Reads one page of search results. */
    suspend fun search(
        query: String,
        conversationId: String?,
        discussionId: String?,
        cursor: String?,
        limit: Int?,
    ): ChatSearchPage {
        // The query must contain something other than whitespace. The 200-character bound applies
        // to the untrimmed text.
        pre(
            query.trim().isNotEmpty() &&
                query.length <= 200,
        ) { "words to find, at most 200 characters" }
        pre(conversationId == null || isId(conversationId)) { "a conversation is named by its id" }
        // A discussion can only be named together with its conversation.
        pre(discussionId == null || conversationId != null) { "a discussion narrows one conversation" }
        pre(limit == null || limit in 1..50) { "a page of 1 to 50" }
        val value = tools.call(
            "chief_conversation_search",
            ChiefJson.objectOf(
                "query" to query,
                "conversationId" to conversationId,
                "discussionId" to discussionId,
                "cursor" to cursor,
                "limit" to limit,
            ),
        )
        val array = value.get("results").array
            ?: throw ChiefError.unreadable("chief_conversation_search")
        val hits = ArrayList<ChatSearchHit>()
        // Results that ChatSearchHit.of cannot read are dropped, so hits may be fewer than the
        // results returned.
        for (element in array) {
            ChatSearchHit.of(element)?.let { hits.add(it) }
        }
        val page =
            ChatSearchPage(
                hits = hits,
                next = ChatJson.text(value.get("next")),
                total = ChatJson.int(value.get("total")),
            )
        // With no limit given, the bound is 50, the largest page the precondition allows.
        post(page.hits.size <= (limit ?: 50)) { "a bounded page" }
        return page
    }

    /** Reads the directed receipts of one private conversation, keyed by receipt id. */
    suspend fun directedReceipts(conversationId: String): Map<String, ThreadDirectedReceipt> {
        pre(isUuid(conversationId)) { "a private conversation is a UUID" }
        // The request uses the lowercased id. The reply must name the same conversation after
        // lowercasing, and a missing messages array also throws.
        val authority = conversationId.lowercase()
        val payload = tools.call(
            "chief_message_receipts",
            ChiefJson.objectOf("conversationId" to authority),
        )
        val messages = payload.get("messages").array
        val returnedAuthority = payload.get("conversationId").string
            ?.lowercase()
        if (returnedAuthority != authority || messages == null) {
            throw ChiefError.unreadable("chief_message_receipts")
        }
        val receipts =
            messages
                .mapNotNull {
                    // Each message is passed through ChatJson.snakeKeys before parsing. Messages
                    // that parse to null are dropped, and with associateBy a repeated id keeps the
                    // last receipt.
                    ThreadDirectedReceipt.of(
                        ChatJson.snakeKeys(it),
                    )
                }.associateBy { it.id }
        // This always holds, because associateBy keys each receipt by its own id.
        check(ContractKind.POSTCONDITION, receipts.all { (id, value) -> id == value.id }) { "each receipt by its own id" }
        return receipts
    }

    /**
     * Writes one current emoji, or removes it when [emoji] is null.
     *
     * The caller presents the original signed account. The answer must name the
     * same conversation, message, person and emoji, with no agent as the actor.
     * Use [ThreadReaction.isBoundedEmoji] before storing.
     */
    suspend fun react(
        conversationId: String,
        messageId: String,
        emoji: String?,
        expectedUserId: String,
        expectedAccount: String,
    ): List<ThreadReaction> {
        pre(isUuid(conversationId) && isUuid(messageId) && isUuid(expectedUserId)) {
            "a reaction names its conversation, message, and person"
        }
        pre(expectedAccount.isNotBlank()) { "the original signed account owns the operation" }
        pre(emoji == null || ThreadReaction.isBoundedEmoji(emoji)) {
            "a bounded selected emoji or removal"
        }
        val value =
            tools.call(
                "chief_message_react",
                ChiefJson.objectOf(
                    "conversationId" to conversationId,
                    "messageId" to messageId,
                    "emoji" to (emoji ?: JsonNull),
                    "expectedAccount" to expectedAccount,
                ),
            )
        val actor = value.get("actor")
        val returnedConversation = value.get("conversationId").string
            ?: value.get("conversation_id").string
        val returnedMessage = value.get("messageId").string
            ?: value.get("message_id").string
        val returnedUser = actor.get("userId").string
            ?: actor.get("user_id").string
        val returnedAgent = actor.get("agentId")
            ?: actor.get("agent_id")
        // The answer may use camelCase or snake_case keys. The conversation, message and user must
        // match the request ignoring case, and a missing value fails the equals check. The agent
        // field must be present and report isNull(), so an absent agent also throws.
        if (
            !returnedConversation.equals(conversationId, ignoreCase = true) ||
            !returnedMessage.equals(messageId, ignoreCase = true) ||
            !returnedUser.equals(expectedUserId, ignoreCase = true) ||
            returnedAgent?.isNull != true
        ) {
            throw ChiefError.unreadable("chief_message_react actor")
        }
        // A removal needs the answer's emoji field to report isNull(), and a missing field throws
        // too. A set needs an exact, case-sensitive match of the emoji sent.
        if (emoji == null) {
            val returnedEmoji = value.get("emoji")
            if (returnedEmoji?.isNull != true) {
                throw ChiefError.unreadable("chief_message_react actor")
            }
        } else if (value.get("emoji").string != emoji) {
            throw ChiefError.unreadable("chief_message_react actor")
        }
        return ThreadReaction.read(value.get("reactions"))
            ?: throw ChiefError.unreadable("chief_message_react")
    }

    /**
     * Sends one message and returns its receipt.
     *
     * @param conversationId The conversation to write, named by its id.
     * @param clientMessageKey A stable key for this one message.
     * @param text The words; may be empty when a photo carries the message.
     * @param images Photos to send; stored files are uploaded first.
     * @param to An `@slug` to send to, or a session, or null for the conversation itself.
     * @param withInput The message this replies to, named by its id.
     * @param mention A Chief mention to carry with the message; null routes normally.
     * @param targets Exact selected native sessions for a group send.
     * @param mentions Members mentioned in the message.
     * @param contextChips Context chips to carry with the message.
     * @param continuation Core's continuation object to submit, sent as it is.
     * @param originOperationId The original account's operation, needed to upload a stored file.
     */
    suspend fun send(
        conversationId: String,
        clientMessageKey: String,
        text: String,
        images: List<ChatAttachment> = emptyList(),
        to: String? = null,
        withInput: String? = null,
        mention: ChatChiefMention? = null,
        targets: List<String> = emptyList(),
        mentions: List<ChatMention> = emptyList(),
        contextChips: List<ChatContextChip> = emptyList(),
        continuation: JsonElement? = null,
        originOperationId: String? = null,
    ): SendReceipt {
        pre(mentions.size <= 20 && contextChips.size <= 20) { "at most twenty mentions and twenty chips" }
        pre(mentions.none { it.kind == ChatMention.Kind.OWN_CHIEF }) { "the person's own Chief is named by `chief`" }
        pre(continuation?.obj != null || continuation == null) { "a continuation is Core's object" }
        // A group send carries only words and files, so mentions, chips and a continuation are
        // refused.
        pre(targets.isEmpty() || (mentions.isEmpty() && contextChips.isEmpty() && continuation == null)) { "a group is words and files" }
        pre(isId(conversationId)) { "a conversation is named by its id" }
        pre(clientMessageKey.isNotEmpty() && clientMessageKey.length <= 200) { "a client message key" }
        pre(text.isNotBlank() || images.isNotEmpty()) { "words or a photo" }
        pre(images.size <= 5) { "at most five photos" }
        pre(to == null || (to.isNotEmpty() && to.length <= 200)) { "a recipient is an @slug or a session" }
        // Each target is 1..200 characters, does not start with "@", and splits on ':' into three
        // non-empty parts. For example, "m:p:s" passes, while "m::s" and "m:p" fail. With limit =
        // 3, "m:p:s:x" passes as "m", "p", "s:x". There are at most 20 targets and none repeat.
        pre(
            targets.size <= 20 &&
                targets.toSet().size == targets.size &&
                targets.all { target ->
                    target.isNotEmpty() &&
                        target.length <= 200 &&
                        !target.startsWith("@") &&
                        target.split(':', limit = 3).let { parts ->
                            parts.size == 3 && parts.all(String::isNotEmpty)
                        }
                },
        ) { "a bounded exact selected native set" }
        // A group send goes to the selected sessions alone. It takes no `to`, reply or Chief
        // mention, and every photo must be a stored file, because inline photo data is never sent
        // to the group tool.
        pre(
            targets.isEmpty() ||
                (
                    to == null &&
                        images.all { it.file != null } &&
                        withInput == null && mention == null
                ),
        ) { "a group is words and files for the exact selected sessions" }
        // Uploads each stored file before the message is sent.
        val uploaded =
            images.mapNotNull { it.file }.map {
                // originOperationId is the same for every file, so a missing one throws on the
                // first stored file, before any upload starts. Once it is present, all stored
                // files are uploaded before either send tool is called. They stay uploaded even if
                // the send then fails.
                val operationId = originOperationId
                    ?: throw ChiefError(
                        ChiefError.Code.UNAUTHORIZED,
                        "A saved " +
                            "original requires its original account.",
                    )
                uploadFile(conversationId, it, operationId)
            }
        if (targets.isEmpty()) {
            // Only photos without a stored file are sent inline. The list is null when there are
            // none.
            val attachments =
                images
                    .filter { it.file == null }
                    .takeIf { it.isNotEmpty() }
                    ?.map {
                        mapOf("mediaType" to it.mediaType, "data" to it.data)
                    }
            // The files tool is used only when something was uploaded. Inline photos ride on
            // either tool as attachments.
            val tool = if (uploaded.isEmpty()) "chief_message_send" else "chief_message_send_files"
            // The Chief mention, when given, comes first, ahead of the member mentions.
            val mentionsWire = listOfNotNull(mention?.json()) + mentions.map(ChatMention::json)
            val response =
                tools.call(
                    tool,
                    ChiefJson.objectOf(
                        "conversationId" to conversationId,
                        "clientMessageKey" to clientMessageKey,
                        "text" to text.ifEmpty { null },
                        "files" to uploaded.takeIf { it.isNotEmpty() },
                        "attachments" to attachments,
                        "to" to to,
                        "replyTo" to withInput,
                        "mentions" to mentionsWire.takeIf { it.isNotEmpty() },
                        "context" to contextChips.takeIf { it.isNotEmpty() }?.map(ChatContextChip::wire),
                        "continuation" to continuation,
                    ),
                )
            return SendReceipt.of(response, clientMessageKey)
        }
        val payload =
            try {
                tools.call(
                    "chief_message_send_group",
                    ChiefJson.objectOf(
                        "conversationId" to conversationId,
                        "clientMessageKey" to clientMessageKey,
                        "text" to text,
                        "recipientSessions" to targets,
                        "files" to uploaded.takeIf { it.isNotEmpty() },
                    ),
                )
            } catch (error: ChiefError) {
                // A server without the group tool gets an explanatory message that keeps the
                // original code and status. Every other error is rethrown unchanged.
                if (error.code == ChiefError.Code.UNKNOWN_TOOL) {
                    throw ChiefError(
                        error.code,
                        "This Chief server needs an update before it can send a selected group. Your selection is kept.",
                        status = error.status,
                    )
                }
                throw error
            }
        // A non-string entry maps to null and so can never equal targets.
        val returned =
            payload.get("group").get("recipientSessions").array
                ?.map { it.string }
        val returnedMessages = payload.get("group").get("messages").array
        // mapNotNull drops messages without an id, so the size check below also catches a message
        // that lacks one.
        val returnedMessageIds = returnedMessages?.mapNotNull { ChatJson.text(it.get("id")) }
        val returnedKeys = returnedMessages?.map { it.get("target").get("factKey").string }
        // The group receipt must match the request exactly. The schema version must be 1,
        // recipientSessions must equal targets in the same order, and there must be one message
        // per target. Each message needs a distinct id, and its target.factKey must equal the
        // target at the same position. Any mismatch throws rather than returning a partial
        // receipt.
        if (
            payload.get("schemaVersion").int != 1 ||
            returned != targets ||
            returnedMessages == null ||
            returnedMessages.size != targets.size ||
            returnedMessageIds == null ||
            returnedMessageIds.size != targets.size ||
            returnedMessageIds.toSet().size != returnedMessageIds.size ||
            returnedKeys != targets
        ) {
            throw ChiefError.unreadable("selected group receipt")
        }
        return SendReceipt.of(payload, clientMessageKey)
    }

    /** Stops [turnId] by id, with a stable control key. */
    suspend fun stop(
        conversationId: String,
        turnId: String,
        /**
         * The operation the stop expects, if any.
         */
        operationId: String?,
    ): JsonElement {
        pre(isId(conversationId) && isId(turnId)) { "a conversation and its turn, by their ids" }
        val subject = operationId ?: "none"
        // The key is fixed by the turn and the expected operation, so repeating a stop sends the
        // same key. For example, turn "t1" with no operation gives "app-stop:t1:none". The key is
        // cut to 200 characters.
        val controlKey = "app-stop:$turnId:$subject".take(200)
        return tools.call(
            "chief_turn_stop",
            ChiefJson.objectOf(
                "conversationId" to conversationId,
                "turnId" to turnId,
                "controlKey" to controlKey,
                "expectedOperationId" to operationId,
            ),
        )
    }

    suspend fun start(
        email: String,
        text: String? = null,
        includeChief: Boolean = true,
    ): StartedConversation {
        // The email is trimmed both for the 3..254 check and on the wire.
        pre(email.trim().length in 3..254) { "an email" }
        val value =
            tools.call(
                "chief_conversation_start",
                ChiefJson.objectOf(
                    "email" to email.trim(),
                    "text" to text,
                    "withChief" to if (includeChief) null else false,
                ),
            )
        return StartedConversation.of(value)
    }

    suspend fun contacts(
        query: String? = null,
        hidden: Boolean = false,
        discover: Boolean = false,
    ): ContactList {
        pre(query == null || query.length in 1..120) { "a short query" }
        // The flags are sent as true or null, never as false.
        val value =
            tools.call(
                "chief_contacts",
                ChiefJson.objectOf(
                    "query" to query,
                    "hidden" to if (hidden) true else null,
                    "discover" to if (discover) true else null,
                ),
            )
        return ContactList.of(value)
    }

    suspend fun conversationWith(
        userId: String,
        text: String? = null,
    ): StartedConversation {
        pre(userId.isNotEmpty() && userId.length <= 200) { "someone, by their user id" }
        pre(text == null || text.isNotEmpty()) { "words, when there are any" }
        val value =
            tools.call(
                "chief_conversation_with",
                ChiefJson.objectOf("userId" to userId, "text" to text),
            )
        val started = StartedConversation.of(value)
        // An answer without a conversation id throws, even if the rest of the answer parsed.
        return started.takeIf { it.conversationId != null } ?: throw ChiefError.unreadable("chief_conversation_with")
    }

    /** Chat recipients among the observed sessions, or the session history when a query is given. */
    suspend fun recipients(query: String? = null): ChatRecipientList {
        pre(query == null || query.length <= 200) { "a bounded recipient lookup" }
        // With no query, the observed sessions are listed. A query switches to the session
        // history. Sessions without a recipient are dropped.
        val page =
            AgentsApi(tools).sessions(
                SessionDirectoryQuery(
                    if (query == null) SessionDirectoryView.OBSERVED else SessionDirectoryView.HISTORY,
                    query,
                ),
            )
        return ChatRecipientList(
            sessions = page.sessions.mapNotNull { it.recipient },
            memoryNote = page.memoryNote,
        )
    }

    /** Rereads one saved inbox message and exposes its labeled session fields. */
    suspend fun privateReplyIdentity(subjectKey: String): List<Pair<String, String>> {
        pre(subjectKey.isNotEmpty() && subjectKey.length <= 200) { "one saved inbox message" }
        val value =
            tools.call(
                "chief_verify",
                ChiefJson.objectOf("messageId" to subjectKey),
            )
        // A missing target throws. Fields the target lacks are left out, and the rest keep the
        // fixed label order.
        val target = value.get("target") ?: throw ChiefError.unreadable("private session identity")
        return listOf(
            "Exact session" to "factKey",
            "Native session" to "nativeSessionId",
            "Machine" to "machineLabel",
            "Profile" to "profileRoot",
            "Workspace" to "cwd",
        ).mapNotNull { (label, field) ->
            ChatJson.text(target.get(field))?.let { label to it }
        }
    }

    /** Asks to stop reply routing for one saved inbox message. */
    suspend fun stopReplyRouting(
        subjectKey: String,
        controlKey: String,
    ): JsonElement {
        pre(subjectKey.isNotEmpty() && controlKey.isNotEmpty() && controlKey.length <= 200) {
            "an original inbox message and stable control key"
        }
        return tools.call(
            "chief_message_handle",
            ChiefJson.objectOf(
                "messageId" to subjectKey,
                "action" to "stop",
                "idempotencyKey" to controlKey,
            ),
        )
    }

    /**
     * Reads one page of cards.
     *
     * @param conversationId The conversation to read, or null for all.
     * @param state The cards to read: `waiting` or `all`.
     * @param cursor A continuation from an earlier page.
     * @param limit The requested maximum.
     * @param settledSince Reads only waiting cards settled after this instant.
     * @param needsInput Keeps only cards that need input.
     */
    suspend fun cards(
        conversationId: String? = null,
        state: String = "waiting",
        cursor: String? = null,
        limit: Int? = null,
        settledSince: Instant? = null,
        needsInput: Boolean = false,
    ): CardPage {
        pre(conversationId == null || isId(conversationId)) { "a conversation is named by its id" }
        pre(limit == null || limit in 1..100) { "a page of 1 to 100" }
        pre(state == "waiting" || state == "all") { "a card state is waiting or all" }
        // settledSince may only narrow a waiting read.
        pre(settledSince == null || state == "waiting") { "a waiting read takes the cards settled since a time" }
        val value =
            tools.call(
                "chief_card_list",
                ChiefJson.objectOf(
                    "conversationId" to conversationId,
                    "state" to state,
                    "cursor" to cursor,
                    "limit" to limit,
                    "settledSince" to settledSince?.truncatedTo(ChronoUnit.SECONDS)?.toString(),
                    "needsInput" to if (needsInput) true else null,
                ),
            )
        val page = CardPage.of(value)
        // A page that lists the same card id twice fails this postcondition.
        post(page.cards.map(Card::id).toSet().size == page.cards.size) { "every card once" }
        return page
    }

    /** The draft's current words, read only when asked. */
    suspend fun draftPreview(cardId: String): DraftPreview {
        pre(isId(cardId)) { "a card is named by its id" }
        val value = tools.call("chief_card_show", ChiefJson.objectOf("cardId" to cardId))
        return DraftPreview.of(value.get("draft")) ?: throw ChiefError.unreadable("chief_card_show")
    }

    /** One card, read only when asked. */
    suspend fun card(cardId: String): Card {
        pre(isId(cardId)) { "a card is named by its id" }
        val value = tools.call("chief_card_show", ChiefJson.objectOf("cardId" to cardId))
        val card =
            value.get("card")?.let { Card.of(it, value.get("held")) }
                ?: throw ChiefError.unreadable("chief_card_show")
        // The returned card must be the one asked for, ignoring case. Otherwise the read throws,
        // so the postcondition below always holds.
        if (!card.id.equals(cardId, ignoreCase = true)) {
            throw ChiefError.unreadable("chief_card_show")
        }
        post(card.id.equals(cardId, ignoreCase = true)) { "the card requested" }
        return card
    }

    /**
     * Answers a card question with an option or typed words.
     *
     * Only an option may be held.
     *
     * @param option The option to choose, named by its id.
     * @param text A typed answer instead of an option.
     * @param authorizationReview The review to send with the answer, if any.
     * @param acknowledgesContentAccess The person saw that the option gives access to content.
     * @param hold Whether the answer is held.
     * @return The tool result.
     */
    suspend fun answer(
        cardId: String,
        option: String? = null,
        text: String? = null,
        authorizationReview: ChiefGrantReview? = null,
        acknowledgesContentAccess: Boolean = false,
        hold: Boolean = false,
    ): JsonElement {
        pre(isId(cardId)) { "a card is named by its id" }
        pre(option == null || (option.isNotEmpty() && option.length <= 40)) { "an option is named by its id" }
        pre((option != null) || (text?.isNotBlank() == true)) { "an option or words" }
        // Only an option can be held. An option may still be sent together with typed text.
        pre(!hold || option != null) { "only an option is held" }
        return tools.call(
            "chief_card_answer",
            ChiefJson.objectOf(
                "cardId" to cardId,
                "option" to option,
                "text" to text,
                "review" to authorizationReview?.wire,
                "acknowledgesContentAccess" to if (acknowledgesContentAccess) true else null,
                "hold" to if (hold) true else null,
            ),
        )
    }

    /** Undoes a held act. */
    suspend fun undoHeld(allow: HeldAllow) {
        allow.undo(tools)
    }

    /**
     * Settles a card action.
     *
     * @param until Required for a snooze.
     * @param version Required for a send — the draft version sent.
     * @param editedBody Required for an edit — the words the draft will say.
     * @param hold Whether a Send or Discard is held.
     * @return The tool result.
     */
    suspend fun act(
        cardId: String,
        action: CardAction,
        until: String? = null,
        version: String? = null,
        editedBody: String? = null,
        hold: Boolean = false,
    ): JsonElement {
        pre(isId(cardId)) { "a card is named by its id" }
        // Not useful needs a reason, so it goes through notUseful instead.
        pre(action != CardAction.NOT_USEFUL) { "Not useful goes with its reason (notUseful)" }
        // Should've shown me applies only to card ids that start with "filed:".
        pre(action != CardAction.SHOULD_HAVE_SHOWN || cardId.startsWith("filed:")) { "Should've shown me is said of a filed row" }
        pre(action != CardAction.SEND || version != null) { "a draft is sent bound to the version shown" }
        pre(action != CardAction.SNOOZE || until != null) { "a snooze says until when" }
        pre(action != CardAction.EDIT || !editedBody.isNullOrEmpty()) { "an edit says what the draft says" }
        // Only Send and Discard can be held.
        pre(!hold || action == CardAction.SEND || action == CardAction.DISCARD) { "only a Send or Discard is held" }
        return tools.call(
            "chief_card_act",
            ChiefJson.objectOf(
                "cardId" to cardId,
                "action" to action.raw,
                "until" to until,
                "version" to version,
                "draft" to editedBody?.let { mapOf("body" to it) },
                "hold" to if (hold) true else null,
            ),
        )
    }

    /**
     * Settles a card as not useful — the one action that takes a reason and words.
     *
     * @param reason The reason chosen.
     * @param words A short note of at most 500 characters, or null.
     * @return The tool result.
     */
    suspend fun notUseful(
        cardId: String,
        reason: NotUsefulReason,
        words: String?,
    ): JsonElement {
        pre(isId(cardId)) { "a card is named by its id" }
        // Words, when given, must contain something other than whitespace and be at most 500
        // characters.
        pre(words == null || (words.isNotBlank() && words.length <= 500)) { "words of at most 500 characters, or none" }
        return tools.call(
            "chief_card_act",
            ChiefJson.objectOf(
                "cardId" to cardId,
                "action" to CardAction.NOT_USEFUL.raw,
                "reason" to reason.raw,
                "words" to words,
            ),
        )
    }

    /**
     * The signed-in person's Core user ID, lowercased, through the public status read;
     * null when the status names none.
     */
    suspend fun coreUserId(): String? {
        val status = tools.call("chief_status")
        // An empty or missing coreId gives null. Otherwise the id is lowercased.
        return status.get("person").get("coreId")
            .string
            ?.takeIf { it.isNotEmpty() }
            ?.lowercase()
    }

    /**
     * Follows one conversation's event stream.
     *
     * @param conversationId The conversation.
     * @param afterEventId Resumes after this event; when null, the stream
     *   catches up from the latest event.
     */
    fun events(
        conversationId: String,
        afterEventId: String?,
    ): Flow<ai.selrira.chief.client.ServerSentEvent> {
        pre(isUuid(conversationId)) { "a conversation's id is a UUID" }
        // With no resume point, the stream asks to catch up from the latest event. The path always
        // uses the lowercased id.
        val latest = if (afterEventId == null) listOf("catchup" to "latest") else emptyList()
        return core.events(
            "/api/conversations/${conversationId.lowercase()}/events",
            afterEventId,
            latest,
        )
    }

    /** Stops a Chief work conversation through the public tool. */
    suspend fun stopWork(
        conversationId: String,
        controlKey: String,
    ): JsonElement {
        pre(isUuid(conversationId)) { "work is its execution conversation UUID" }
        pre(controlKey.isNotEmpty() && controlKey.length <= 200) { "a stable Stop request key" }
        return tools.call(
            "chief_work_stop",
            ChiefJson.objectOf(
                "conversationId" to conversationId,
                "controlKey" to
                    controlKey,
            ),
        )
    }

    /**
     * Moves a Chief work conversation to the computer named by [deviceId].
     */
    suspend fun moveWork(
        conversationId: String,
        deviceId: String,
        controlKey: String,
    ): JsonElement {
        pre(isUuid(conversationId) && isUuid(deviceId)) { "work and the computer to run it on are UUIDs" }
        pre(controlKey.isNotEmpty() && controlKey.length <= 200) { "a stable move request key" }
        return tools.call(
            "chief_work_move",
            ChiefJson.objectOf(
                "conversationId" to conversationId,
                "deviceId" to deviceId,
                "controlKey" to controlKey,
            ),
        )
    }

    /**
     * Retries a cut-off turn.
     *
     * @param turnId The turn that was cut off.
     * @param wait Asks the retry to wait.
     * @return The retry the tool reports.
     */
    suspend fun retryWork(
        conversationId: String,
        turnId: Long,
        wait: Boolean,
    ): WorkRetry {
        pre(isUuid(conversationId)) { "work is its execution conversation UUID" }
        pre(turnId > 0) { "a cut-off turn" }
        // wait is sent only when true. Otherwise the field is absent.
        val arguments =
            if (wait) {
                ChiefJson.objectOf(
                    "conversationId" to conversationId,
                    "turnId" to turnId,
                    "wait" to true,
                )
            } else {
                ChiefJson.objectOf(
                    "conversationId" to conversationId,
                    "turnId" to turnId,
                )
            }
        val value = tools.call("chief_work_retry", arguments)
        return WorkRetry.of(value)
    }

    /** Retries one owned work-report delivery identified in a saved report. */
    suspend fun retryWorkDelivery(
        conversationId: String,
        deliveryId: String,
    ): JsonElement {
        pre(isUuid(conversationId) && isUuid(deliveryId)) { "one saved report of owned work" }
        return tools.call(
            "chief_work_delivery_retry",
            ChiefJson.objectOf(
                "conversationId" to conversationId,
                "deliveryId" to
                    deliveryId,
            ),
        )
    }

    companion object {
        /** Whether [id] has the shape of an id: not empty, at most 210 characters, no spaces. */
        fun isId(id: String): Boolean =
            id.isNotEmpty() &&
                id.length <= 210 &&
                id.none { it == ' ' }

        /**
         * Either letter case passes. Callers lowercase the id where they compare it or use it in a
         * path.
         */
        fun isUuid(id: String): Boolean =
            Regex("^[0-9a-fA-F]{8}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{12}$").matches(id)
    }
}
