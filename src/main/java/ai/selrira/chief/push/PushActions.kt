/*
 * Turns a push notification's data map into the buttons it shows, the link it opens and the work a
 * tapped button stands for, and then carries that work out against the Chief API. The category
 * picks buttons through actions and shown; a tapped button id goes through answer with the same
 * data map, and answer returns a PushAnswer subtype or falls back to Open with the link that link
 * builds. refusal and the title helpers word the notices for answers that failed or whose outcome
 * is unknown. Every read of the data map goes through text, id or uuid, which trim, bound and
 * check each value, so a malformed field becomes null instead of an error.
 */
package ai.selrira.chief.push

import ai.selrira.chief.client.ChiefApi
import ai.selrira.chief.client.ChiefError
import ai.selrira.chief.client.places.CardAction
import ai.selrira.chief.client.places.ConversationOpen
import ai.selrira.chief.client.places.NotificationMode
import ai.selrira.chief.client.places.agentsPlace
import ai.selrira.chief.contract.ContractKind
import ai.selrira.chief.contract.check
import ai.selrira.chief.contract.pre
import ai.selrira.chief.shell.ConversationLink
import ai.selrira.chief.shell.PlaceLink

import java.net.URI
import java.net.URLDecoder
import java.net.URLEncoder

import kotlinx.serialization.SerializationException
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull

object PushActions {

    /**
     * Title and body of the notice shown when the server refuses an action; refusal checks that
     * neither is empty.
     */
    data class Refusal(val title: String, val body: String)

    /**
     * Categories that get the Done and quieter buttons in actions; they are also merged into
     * categories.
     */
    private val items = setOf("STAFF_NEEDS_YOU", "STAFF_FRESH", "STAFF_FAILURE")

    /**
     * Matches the 8-4-4-4-12 hex layout in either case; uuid lowercases after matching, so ids
     * compare equal.
     */
    private val uuidPattern =
        Regex("^[0-9a-fA-F]{8}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{12}$")
    /**
     * Agent names of 1 to 79 letters, digits, underscores or hyphens, with an optional leading @,
     * so the longest accepted name is 80 characters, under the 81 used when reading slug.
     */
    private val slug = Regex("^@?[A-Za-z0-9_-]{1,79}$")

    /**
     * Known categories; category trusts chief_category only when it is in this set, and link uses
     * the set to decide whether a push with no ids still opens Chat.
     */
    val categories: Set<String> = setOf(
        "AGENT_QUESTION_1",
        "AGENT_QUESTION_2",
        "AGENT_QUESTION_3",
        "AGENT_QUESTION_4",
        "RUN_FAILED",
        "DAILY_DIGEST",
        "OWNER_NOTICE",
        "session_waiting",
        "MESSAGE",
    ) + items

    /**
     * Button id for a numbered answer; answer reverses this by stripping the prefix and reading
     * the number back.
     */
    fun option(index: Int): String {
        pre(index in 1..4) { "an option is numbered 1 to 4" }
        return "CHIEF_OPTION_$index"
    }

    /**
     * Reads the option count from the category suffix, so AGENT_QUESTION_3 gives 3, while
     * AGENT_QUESTION_5, AGENT_QUESTION_x or any other category give null.
     */
    fun questionOptions(category: String): Int? {
        if (!category.startsWith("AGENT_QUESTION_")) return null
        val count = category.removePrefix("AGENT_QUESTION_").toIntOrNull()
        return count?.takeIf { it in 1..4 }
    }

    fun actions(category: String): List<PushAction> {
        val options = questionOptions(category)
        // Question categories get one numbered button per option followed by Reply, e.g.
        // AGENT_QUESTION_2 gives CHIEF_OPTION_1, CHIEF_OPTION_2 and CHIEF_REPLY; session_waiting
        // and unknown categories fall to the empty list.
        val actions = when {
            options != null -> (1..options).map { number ->
                PushAction(option(number), number.toString())
            } + PushAction("CHIEF_REPLY", "Reply…")
            category == "RUN_FAILED" -> listOf(
                PushAction("CHIEF_RUN_AGAIN", "Run again"),
                PushAction("CHIEF_OPEN", "Open"),
            )
            category == "MESSAGE" -> listOf(
                PushAction("CHIEF_REPLY", "Reply…"),
                PushAction("CHIEF_QUIETER", "Mentions and replies"),
            )
            category == "DAILY_DIGEST" || category == "OWNER_NOTICE" -> listOf(
                PushAction("CHIEF_QUIETER", "Mentions and replies"),
            )
            category in items -> listOf(
                PushAction("CHIEF_DONE", "Done"),
                PushAction("CHIEF_QUIETER", "Mentions and replies"),
            )
            else -> emptyList()
        }
        // answer dispatches on the button id alone, so two buttons with one id could not be told
        // apart when tapped.
        check(ContractKind.POSTCONDITION, actions.map(PushAction::id).toSet().size == actions.size) {
            "each button once"
        }
        return actions
    }

    /**
     * Wording for an outcome that is unknown; replies and card answers get their own line, and
     * every other answer gets the generic one.
     */
    fun uncertainTitle(answer: PushAnswer): String {
        val title = when (answer) {
            is PushAnswer.Reply -> "Your reply may not have been sent"
            is PushAnswer.Card -> "Your answer may not have been recorded"
            else -> "Chief didn't answer in time"
        }
        check(ContractKind.POSTCONDITION, title.isNotEmpty()) { "words" }
        return title
    }

    /**
     * Reuses uncertainTitle for replies and card answers, so the two helpers differ only for the
     * other kinds.
     */
    fun brokenTitle(answer: PushAnswer): String {
        val title = when (answer) {
            is PushAnswer.Card, is PushAnswer.Reply -> uncertainTitle(answer)
            else -> "That may not have been done"
        }
        check(ContractKind.POSTCONDITION, title.isNotEmpty()) { "words" }
        return title
    }

    fun failureTitle(answer: PushAnswer): String {
        val title = when (answer) {
            is PushAnswer.Reply -> "Your reply wasn't sent"
            is PushAnswer.Card -> "Your answer wasn't recorded"
            is PushAnswer.Wake -> "${answer.agent} didn't run again"
            is PushAnswer.Done -> "That card isn't done yet"
            is PushAnswer.Quieter -> "That conversation isn't set to Mentions and replies yet"
            is PushAnswer.Open -> "That notification couldn't open"
        }
        check(ContractKind.POSTCONDITION, title.isNotEmpty()) { "words" }
        return title
    }

    /**
     * Builds the notice for an action the server refused with code; stable chooses between
     * inviting a tap to open it and telling the user to open Chief and try again.
     */
    fun refusal(answer: PushAnswer, code: ChiefError.Code, stable: Boolean): Refusal? {
        pre(answer !is PushAnswer.Open) { "opening is no action to refuse" }
        // A Done whose card is missing or already changed needs no notice, so null means show
        // nothing.
        if (answer is PushAnswer.Done &&
            (code == ChiefError.Code.NOT_FOUND || code == ChiefError.Code.CONFLICT)
        ) {
            return null
        }
        val card = answer is PushAnswer.Card
        // Only card answers get titles that depend on the code; e.g. a Card refused with CONFLICT
        // and stable true gives "That card was already closed" with the body "It was answered,
        // withdrawn or expired before your answer arrived. Tap to open it."
        val title = when {
            !card -> failureTitle(answer)
            code == ChiefError.Code.CONFLICT -> "That card was already closed"
            code == ChiefError.Code.NOT_FOUND -> "That card isn't there any more"
            else -> failureTitle(answer)
        }
        // The reason and the remedy are joined with a space to form the body; codes not listed
        // here get the generic reason.
        val reason = when (code) {
            ChiefError.Code.CONFLICT ->
                if (card) "It was answered, withdrawn or expired before your answer arrived."
                else "It changed before this arrived."
            ChiefError.Code.NOT_FOUND -> "Chief no longer has it."
            ChiefError.Code.UNAUTHORIZED -> "Sign in to Chief again."
            ChiefError.Code.NEEDS_PERSON, ChiefError.Code.NOT_ALLOWED -> "Chief needs you to do this in the app."
            ChiefError.Code.OFFLINE -> "Chief couldn't be reached."
            ChiefError.Code.RATE_LIMITED -> "Chief is busy. Wait a moment and try again."
            else -> "Chief couldn't record it."
        }
        val remedy = if (stable) "Tap to open it." else "Open Chief to try again."
        val refusal = Refusal(title, "$reason $remedy")
        check(ContractKind.POSTCONDITION, refusal.title.isNotEmpty() && refusal.body.isNotEmpty()) {
            "a refusal says what and why"
        }
        return refusal
    }

    // A stable key from a 64-bit FNV-1a hash, so a repeated reply is sent only once.
    fun replyKey(conversation: String, messageId: String?, words: String): String {
        // The conversation and the words must not be empty; a null messageId hashes as an empty
        // segment between the separators.
        pre(conversation.isNotEmpty() && words.isNotEmpty()) { "a conversation and words" }
        // The hash is kept in a signed Long and the multiply wraps on overflow; each byte is
        // masked to 0..255 so that negative bytes do not sign-extend into the xor.
        var hash = -3750763034362895579L
        val prime = 0x100000001b3L
        ("$conversation|${messageId ?: ""}|$words").toByteArray(Charsets.UTF_8).forEach { byte ->
            hash = (hash xor (byte.toLong() and 0xff)) * prime
        }
        // toULong keeps the hex unsigned, so the key is the prefix plus at most 16 hex digits,
        // well within the 200 that the check allows; the same conversation, message and words
        // always give the same key.
        val key = "notification-reply-${hash.toULong().toString(16)}"
        check(ContractKind.POSTCONDITION, key.length <= 200) { "a client message key" }
        return key
    }

    /**
     * Keeps the first three buttons; e.g. AGENT_QUESTION_4 has five actions, so options 1 to 3 are
     * shown, and option 4 and Reply are dropped.
     */
    fun shown(category: String): List<PushAction> =
        actions(category).take(3).also {
            check(ContractKind.POSTCONDITION, it.size <= 3) { "at most three buttons" }
        }

    /**
     * True when the button does work in the background instead of opening; it probes answer with
     * placeholder words so that Reply counts, while a button whose data is incomplete falls to
     * Open and does not count.
     */
    fun acts(action: String, data: Map<String, Any>): Boolean =
        action != "CHIEF_OPEN" && answer(action, data, "words") !is PushAnswer.Open

    /**
     * Only MESSAGE pushes with a valid message_id give a tap; a negative or non-numeric
     * message_seq becomes null instead of rejecting the push.
     */
    fun pushTap(data: Map<String, Any>, policy: JsonObject, sender: PushSender?): PushTap? {
        if (category(data) != "MESSAGE") return null
        val messageId = uuid(data, "message_id") ?: return null
        val seq = text(data, "message_seq", 19)?.toLongOrNull()?.takeIf { it >= 0 }
        // previews is true only for a JSON boolean true; a string "true", a JSON null or a missing
        // key all give false.
        val previews = (policy["previews"] as? JsonPrimitive)?.let {
            !it.isString && it.booleanOrNull ?: false
        } == true
        // A policy base_title of 1 to 512 characters after trimming replaces the pushed title.
        val baseTitle = (policy["base_title"] as? JsonPrimitive)
            ?.takeIf { it.isString }
            ?.content
            ?.trim()
            ?.takeIf { it.length in 1..512 }
        val title = baseTitle ?: text(data, "title", 512)
        val body = text(data, "body", 4096)
        val shared = uuid(data, "shared_id")
        // space is kept only together with a shared id, and only when PushTap.isSpace accepts it.
        val space = text(data, "space_id", 26)?.takeIf { shared != null && PushTap.isSpace(it) }
        // Without previews, or without a title or a body, the tap keeps only the ids and drops all
        // shown text and sender details.
        if (!previews || title == null || body == null) {
            return PushTap(messageId, seq, null, null, false, null, shared, space)
        }
        // The sender id is lowercased and passed only when the sender is a person.
        val person = sender?.isPerson == true
        return PushTap(
            messageId,
            seq,
            title,
            body,
            person,
            sender?.id?.lowercase()?.takeIf { person },
            shared,
            space,
        )
    }

    /**
     * The conversation id and the shared id, whichever are valid UUIDs, without duplicates; the
     * set is empty when neither is valid.
     */
    fun conversations(data: Map<String, Any>): Set<String> =
        setOfNotNull(uuid(data, "conversation_id"), uuid(data, "shared_id"))

    /**
     * Either the push's own notification_level or a string interruption in the policy can mark the
     * push passive.
     */
    fun passive(data: Map<String, Any>, policy: JsonObject): Boolean =
        text(data, "notification_level", 16) == "passive" ||
            (policy["interruption"] as? JsonPrimitive)?.takeIf { it.isString }?.content == "passive"

    /**
     * Rebuilds the message a MESSAGE push refers to from the link that link builds; it needs
     * user_id, server_origin, a link that parses and a UUID message id inside that link.
     */
    fun pushedMessage(data: Map<String, Any>): PushedMessage? {
        if (category(data) != "MESSAGE") return null
        val account = uuid(data, "user_id") ?: return null
        val origin = text(data, "server_origin", 2000) ?: return null
        val parsed = link(data)?.let { ConversationLink.parse(it) } ?: return null
        // A link naming another account than user_id is dropped; case is ignored in the
        // comparison.
        if (parsed.accountId != null && !parsed.accountId.equals(account, ignoreCase = true)) return null
        val messageId = parsed.messageId?.takeIf { uuidPattern.matches(it) } ?: return null
        // Conversation targets that ConversationOpen cannot open are dropped.
        if (!ConversationOpen.supportsTarget(parsed.conversationId)) return null
        return PushedMessage(
            accountId = account,
            origin = origin,
            conversationId = parsed.conversationId,
            discussionId = parsed.discussionId,
            messageId = messageId,
            parentMessageId = uuid(data, "shared_id"),
        )
    }

    fun link(data: Map<String, Any>): String? {
        val conversationId = uuid(data, "conversation_id")
        val messageId = uuid(data, "message_id")
        val sharedCardId = text(data, "card_id", 64)?.let { ConversationLink.card(it) }
        val userId = uuid(data, "user_id")
        // When forPath gives null, the chief branch is tried next; the return inside let leaves
        // link at once.
        text(data, "action_url", 2000)
            ?.takeIf { it.startsWith("/") }
            ?.let { PlaceLink.forPath(it) }
            ?.let { return it }
        text(data, "action_url", 2000)
            ?.takeIf { (runCatching { URI(it).scheme }.getOrNull()) == "chief" }
            ?.let {
                val parsed = URI(it)
                // Links to other chief hosts are returned unchanged.
                if (parsed.host !in setOf("chat", "conversation")) return it
                // Add what the push carries and the link leaves out.
                val query = query(parsed.rawQuery).toMutableList()
                val keys = query.map { item -> item.first }.toSet()
                // Any of these three keys counts as already naming a conversation.
                val hasOriginOne = keys.any {
                    item -> item in setOf("conversation", "session", "conversation_id")
                }
                if (!hasOriginOne && "space" !in keys && conversationId != null) {
                    query.add(0, "conversation" to conversationId)
                }
                // This also sees a conversation inserted just above, because keys holds only the
                // original query's keys.
                val hasConversation = hasOriginOne || query.any { item -> item.first == "conversation" }
                if (hasConversation && "message" !in keys && messageId != null) {
                    query.add("message" to messageId)
                }
                // A card is added when a conversation is named or no space is given, unless the
                // link already has card or card_id.
                if ((hasConversation || "space" !in keys) &&
                    "card" !in keys && "card_id" !in keys && sharedCardId != null
                ) {
                    query.add("card" to sharedCardId)
                }
                if ("user_id" !in keys && userId != null) query.add("user_id" to userId)
                val base = "chief://${parsed.host}"
                // Every value, original or added, is percent-encoded again, with spaces written as
                // %20.
                val value = if (query.isEmpty()) base else "$base?${query.joinToString("&") {
                        item -> "${item.first}=${encode(item.second)}"
                }}"
                return value
            }
        // In the fallback, a conversation also brings its message and card; a card with no
        // conversation is still linked.
        val kept = mutableListOf<Pair<String, String>>()
        if (conversationId != null) {
            kept += "conversation" to conversationId
            messageId?.let { kept += "message" to it }
            sharedCardId?.let { kept += "card" to it }
        } else if (sharedCardId != null) {
            kept += "card" to sharedCardId
        } else if (category(data).let { it == null || it !in categories || it == "MESSAGE" }) {
            return null
        }
        userId?.let { kept += "user_id" to it }
        val link = "chief://chat${if (kept.isEmpty()) "" else kept.joinToString(
            "&", "?",
        ) { (key, value) -> "$key=$value" }}"
        check(ContractKind.POSTCONDITION, link.startsWith("chief://chat")) { "a Chat link" }
        return link
    }

    /**
     * chief_category wins only when it is known; otherwise the raw category is returned, even when
     * it is unknown.
     */
    fun category(data: Map<String, Any>): String? =
        text(data, "chief_category", 64)?.takeIf { it in categories }
            ?: text(data, "category", 64)

    /**
     * Any one of a proposal id, the agent_question type or a question category marks the push as a
     * question.
     */
    fun question(data: Map<String, Any>): Boolean =
        text(data, "proposal_id", 200) != null ||
            text(data, "type", 64) == "agent_question" ||
            category(data)?.let { questionOptions(it) } != null

    /**
     * Reads up to four answer labels from a JSON array string; malformed JSON or a value that is
     * not an array gives none.
     */
    fun options(data: Map<String, Any>): List<String> {
        val raw = text(data, "options", 2000) ?: return emptyList()
        val values = try {
            Json.parseToJsonElement(raw) as? JsonArray
        } catch (_: SerializationException) {
            null
        } ?: return emptyList()
        // Elements that are not strings become empty labels, which then clear the whole list.
        val options = values.take(4).map { ((it as? JsonPrimitive)?.takeIf(JsonPrimitive::isString)
            ?.content ?: "").trim() }
        if (options.isNotEmpty()) {
            for (option in options) {
                // One empty label or one over 80 characters discards every option, so the numbered
                // buttons then fall back to Open in answer.
                if (option.isEmpty() || option.length > 80) return emptyList()
            }
        }
        check(ContractKind.POSTCONDITION, options.size <= 4) { "at most four options" }
        return options
    }

    /**
     * Maps a tapped button and its push to the work to do; any field that is missing or invalid
     * falls back to Open on the push's link instead of failing.
     */
    fun answer(action: String, data: Map<String, Any>, words: String?): PushAnswer {
        val open = PushAnswer.Open(link(data))
        when (action) {
            "CHIEF_REPLY" -> {
                // Replies are trimmed and capped at 8000 characters; blank input only opens the
                // link.
                val reply = words.orEmpty().trim().take(8000)
                if (reply.isEmpty()) return open
                // A reply to a question goes to its card as free text, and proposal_id is
                // preferred over card_id.
                if (question(data)) {
                    val id = id(data, "proposal_id") ?: id(data, "card_id") ?: return open
                    return PushAnswer.Card(id = id, option = null, text = reply)
                }
                val conversation = uuid(data, "conversation_id") ?: return open
                // A collaboration message or any shared id threads the reply under message_id; the
                // key is taken from message_id either way.
                val sharedReply = text(data, "type", 64) == "collaboration_message" ||
                    uuid(data, "shared_id") != null
                val parent = if (sharedReply) uuid(data, "message_id") else null
                val key = replyKey(conversation, uuid(data, "message_id"), reply)
                return PushAnswer.Reply(conversation, parent, reply, key)
            }
            "CHIEF_DONE" -> {
                val card = id(data, "card_id") ?: return open
                return PushAnswer.Done(card)
            }
            "CHIEF_RUN_AGAIN" -> {
                // Run again accepts a slug with or without @ and always sends it with one; e.g.
                // builder becomes @builder.
                val name = text(data, "slug", 81)?.takeIf { slug.matches(it) } ?: return open
                return PushAnswer.Wake(if (name.startsWith("@")) name else "@$name")
            }
            "CHIEF_QUIETER" -> {
                val conversation = uuid(data, "conversation_id") ?: return open
                return PushAnswer.Quieter(conversation)
            }
        }
        // Option buttons map to options by position, e.g. CHIEF_OPTION_2 picks the second label.
        val number = action.removePrefix("CHIEF_OPTION_").toIntOrNull()
        if (!action.startsWith("CHIEF_OPTION_") || number == null) return open
        val option = options(data).getOrNull(number - 1) ?: return open
        val id = id(data, "proposal_id") ?: id(data, "card_id") ?: return open
        // An option labelled standing, in any case, opens the app instead of answering.
        if (option.lowercase() == "standing") return open
        // Labels of up to 40 characters are sent as the chosen option; longer ones are sent as
        // free text.
        return if (option.length <= 40) {
            PushAnswer.Card(id = id, option = option, text = null)
        } else PushAnswer.Card(id = id, option = null, text = option)
    }

    /**
     * Runs one answer that is not Open against the API; errors from the calls propagate, so the
     * caller can pick a title or a refusal.
     */
    suspend fun perform(answer: PushAnswer, api: ChiefApi) {
        pre(answer !is PushAnswer.Open) { "opening a notification's place is the activity's" }
        when (answer) {
            is PushAnswer.Reply -> api.chat.send(
                conversationId = answer.conversation,
                text = answer.text,
                clientMessageKey = answer.key,
                withInput = answer.replyTo,
            )
            is PushAnswer.Card -> api.chat.answer(answer.id, answer.option, answer.text)
            is PushAnswer.Done -> api.chat.act(answer.card, CardAction.DONE)
            is PushAnswer.Wake -> api.agentsPlace.wake(
                answer.agent,
                why = "Run again, from a notification",
            )
            is PushAnswer.Quieter -> {
                // Reads the current mode and its revision, and sets Mentions only from DEFAULT, so
                // a conversation already set to another mode is left alone.
                var attempts = 0
                while (true) {
                    val state = api.notifications.mode(answer.conversation)
                    if (state.mode != NotificationMode.DEFAULT) break
                    try {
                        api.notifications.setMode(
                            answer.conversation,
                            NotificationMode.MENTIONS,
                            state.revision,
                        )
                        break
                    } catch (error: ChiefError) {
                        // A CONFLICT leads to rereading the mode and one more try; a second
                        // CONFLICT or any other error is thrown.
                        if (error.code != ChiefError.Code.CONFLICT || attempts == 1) throw error
                        attempts += 1
                    }
                }
            }
            is PushAnswer.Open -> Unit
        }
    }

    /**
     * Shared reader: a missing key gives null, and values are trimmed and accepted only when they
     * are 1 to limit characters long.
     */
    fun text(data: Map<String, Any>, key: String, limit: Int): String? {
        pre(limit > 0) { "a bound" }
        val value = data[key] as String? ?: return null
        val trimmed = value.trim()
        return trimmed.takeIf { it.isNotEmpty() && it.length <= limit }
    }

    /**
     * Like text, but any whitespace inside the value rejects it.
     */
    fun id(data: Map<String, Any>, key: String, limit: Int = 200): String? =
        text(data, key, limit)?.takeIf { text -> text.none(Char::isWhitespace) }

    /**
     * Accepted UUIDs are lowercased so that comparisons and reply keys do not depend on case.
     */
    fun uuid(data: Map<String, Any>, key: String): String? =
        text(data, key, 64)?.takeIf { uuidPattern.matches(it) }?.lowercase()

    /**
     * Splits the raw query on &, dropping empty parts; a part without = becomes a key with an
     * empty value, and only the first = splits, e.g. a=b=c gives a and b=c.
     */
    fun query(raw: String?): List<Pair<String, String>> =
        (raw ?: "").split('&').filter(String::isNotEmpty).map { part ->
            val equal = part.indexOf('=')
            val key = if (equal < 0) part else part.substring(0, equal)
            val value = if (equal < 0) "" else part.substring(equal + 1)
            decode(key) to decode(value)
        }

    /**
     * A malformed escape leaves the part as it came instead of throwing.
     */
    fun decode(value: String): String =
        try {
            URLDecoder.decode(value, "UTF-8")
        } catch (_: IllegalArgumentException) {
            value
        }

    /**
     * URLEncoder uses form encoding, so its + for a space is turned into %20 for the link.
     */
    fun encode(value: String): String =
        URLEncoder.encode(value, "UTF-8").replace("+", "%20")
}
