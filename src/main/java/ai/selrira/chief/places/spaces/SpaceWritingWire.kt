/*
 * Turns a SpaceWriting into one JSON string and reads it back, refusing anything it cannot check.
 * encode groups the drafts, mentions and reply targets by discussion and writes the outbox with
 * its send state. decode checks the size, the schema marker and both arrays before it rebuilds any
 * entry. The ref, reply and mentions helpers do the per-field work for both directions. Any
 * refused field throws out of decode as a whole, so it never returns a partly read state.
 */
package ai.selrira.chief.places.spaces

import ai.selrira.chief.client.ChatJson
import ai.selrira.chief.client.ChiefError
import ai.selrira.chief.client.ChiefJson
import ai.selrira.chief.client.array
import ai.selrira.chief.client.get
import ai.selrira.chief.client.isNull
import ai.selrira.chief.client.places.ChatApi
import ai.selrira.chief.client.places.SpaceMentionTarget
import ai.selrira.chief.client.string
import java.time.Instant
import kotlinx.serialization.json.JsonElement

/**
 * The saved form of [SpaceWriting], and the refusals on the way back in.
 * Anything whose discussion, mentions, reply or send key cannot be trusted
 * is refused rather than guessed.
 */
object SpaceWritingWire {
    fun encode(state: SpaceWriting): String {
        // Every discussion that has a draft, a mention list or a reply target gets one entry. For
        // example, if only replies holds discussion B, B is still written, with text "" and no
        // mentions, and comes back from decode with an empty draft.
        val refs = (state.drafts.keys + state.mentions.keys + state.replies.keys).distinct()
        val drafts =
            refs.map { ref ->
                mapOf(
                    "space" to ref.space,
                    "discussion" to ref.discussion,
                    "text" to (state.drafts[ref] ?: ""),
                    "mentions" to (state.mentions[ref] ?: emptyList()).map(::mention),
                    "reply" to state.replies[ref]?.let { reply(it) },
                )
            }
        val messages =
            state.outgoing.map { entry ->
                val refused = entry.state as? SpaceOutgoing.State.Refused
                mapOf(
                    "key" to entry.key,
                    "space" to entry.ref.space,
                    "discussion" to entry.ref.discussion,
                    "text" to entry.text,
                    "mentions" to entry.mentions.map(::mention),
                    "reply" to entry.reply?.let { reply(it) },
                    // An uncertain send is saved as pending, so it comes back
                    // as unconfirmed under the same key.
                    "state" to
                        when {
                            // A Refused entry that is not uncertain saves as "refused". Any other
                            // state saves as "pending", including a Refused one marked uncertain.
                            // Its why is still written, but decode does not read why for pending
                            // entries.
                            entry.state == SpaceOutgoing.State.Sent -> "sent"
                            entry.state is SpaceOutgoing.State.Refused && !entry.uncertain -> "refused"
                            else -> "pending"
                        },
                    "why" to refused?.why,
                    "sentAt" to entry.sentAt?.toString(),
                )
            }
        // decode compares this schema string exactly, so changing it makes every earlier save
        // unreadable.
        return ChiefJson
            .objectOf(
                "schema" to "chief-android-space-writing/v1",
                "drafts" to drafts,
                "messages" to messages,
            ).toString()
    }

    /** An empty state for null input; throws for anything saved that cannot be trusted. */
    fun decode(s: String?): SpaceWriting {
        // A null input means nothing was saved yet.
        if (s == null) return SpaceWriting()
        // The length is checked before parsing, so text over the cap is refused without being
        // parsed.
        if (s.length > 4_194_304) throw ChiefError.unreadable("saved Space messages")
        val root = ChiefJson.parse(s, "saved Space messages")
        // Any other schema value is refused, including the case where string yields null.
        if (root["schema"].string != "chief-android-space-writing/v1") {
            throw ChiefError.unreadable("saved Space messages")
        }
        // Both arrays are required, even when they are empty.
        val rawDrafts =
            root["drafts"].array ?: throw ChiefError.unreadable("saved Space drafts")
        val rawMessages =
            root["messages"].array ?: throw ChiefError.unreadable("saved Space outbox")
        val drafts = mutableMapOf<SpaceDiscussionRef, String>()
        val mentions = mutableMapOf<SpaceDiscussionRef, List<SpaceMentionChoice>>()
        val replies = mutableMapOf<SpaceDiscussionRef, SpaceReplySelection>()
        for (draft in rawDrafts) {
            val ref = ref(draft)
            val text =
                draft["text"].string ?: throw ChiefError.unreadable("saved Space draft")
            // A second entry for the same ref is refused rather than overwriting the first.
            if (drafts.containsKey(ref)) {
                throw ChiefError.unreadable("duplicate Space drafts")
            }
            drafts[ref] = text
            // Each draft always gets a mention list here, even an empty one, which matches what
            // encode writes.
            mentions[ref] = mentions(draft["mentions"])
            // A missing or null reply adds nothing, so replies only holds discussions that have a
            // selection.
            reply(draft["reply"])?.let { replies[ref] = it }
        }
        val outgoing =
            rawMessages.map { message ->
                val key =
                    ChatJson.text(message["key"]) ?: throw ChiefError.unreadable("saved Space key")
                val text =
                    message["text"].string ?: throw ChiefError.unreadable("saved Space words")
                val state = message["state"].string
                // sentAt is required only when the state is "sent". For example, a pending entry
                // that has a sentAt keeps it, while a sent entry without one is refused below.
                val sentAt = ChatJson.date(message["sentAt"])
                // Blank words are never a valid saved message.
                if (key.length > 200 ||
                    text.isBlank() || text.length > 10_000 ||
                    state !in listOf("pending", "refused", "sent") ||
                    (state == "sent" && sentAt == null)
                ) {
                    throw ChiefError.unreadable("saved Space outcome")
                }
                // ref and mentions are checked while this entry is built, so their failures also
                // abort the whole decode. A pending entry always gets the fixed retry message. A
                // refused entry without a why gets the generic one.
                SpaceOutgoing(
                    key = key,
                    ref = ref(message),
                    text = text,
                    mentions = mentions(message["mentions"]),
                    state =
                        when (state) {
                            "sent" -> SpaceOutgoing.State.Sent
                            "pending" ->
                                SpaceOutgoing.State.Refused(
                                    "Send unconfirmed. Retry keeps this exact source and key.",
                                )
                            else ->
                                SpaceOutgoing.State.Refused(
                                    ChatJson.text(message["why"]) ?: "The server refused this message.",
                                )
                        },
                    sentAt = sentAt,
                    reply = reply(message["reply"]),
                    // A pending send may already have reached the server, so it
                    // comes back as uncertain.
                    uncertain = state == "pending",
                )
            }
        // Send keys must be unique.
        if (outgoing.map { it.key }.toSet().size != outgoing.size) {
            // Throwing here discards the whole decode, drafts included. For example, two messages
            // that both use key "k1" collapse to a set of size 1, which differs from 2.
            throw ChiefError.unreadable("duplicate Space send keys")
        }
        return SpaceWriting(drafts = drafts, mentions = mentions, replies = replies, outgoing = outgoing)
    }

    /**
     * Drafts and messages share this check, and both ids must pass ChatApi.isId.
     */
    fun ref(value: JsonElement): SpaceDiscussionRef {
        val space = ChatJson.text(value["space"])
        val discussion = ChatJson.text(value["discussion"])
        if (space == null || discussion == null ||
            !ChatApi.isId(space) || !ChatApi.isId(discussion)
        ) {
            throw ChiefError.unreadable("saved Space destination")
        }
        return SpaceDiscussionRef(space, discussion)
    }

    /**
     * Only a null value or a JSON null means no reply. Anything else must have a valid id, an
     * author of at most 320 characters and a preview of at most 240.
     */
    fun reply(value: JsonElement?): SpaceReplySelection? {
        if (value == null || value.isNull) return null
        val id = ChatJson.text(value["id"])
        val author = ChatJson.text(value["author"])
        val preview = value["preview"].string
        if (id == null || !ChatApi.isId(id) ||
            author == null || author.length > 320 ||
            preview == null || preview.length > 240
        ) {
            throw ChiefError.unreadable("saved Space reply")
        }
        return SpaceReplySelection(id, author, preview)
    }

    /**
     * The encoding side of reply. Its field names must match the ones the decoding reply reads.
     */
    fun reply(selection: SpaceReplySelection): Map<String, String> =
        mapOf(
            "id" to selection.id,
            "author" to selection.author,
            "preview" to selection.preview,
        )

    /**
     * The kind is taken from the target's type, and mentions maps "agent" back to an Agent target.
     */
    fun mention(choice: SpaceMentionChoice): Map<String, String> {
        val kind = if (choice.target is SpaceMentionTarget.Agent) "agent" else "person"
        val id =
            when (val target = choice.target) {
                is SpaceMentionTarget.Agent -> target.id
                is SpaceMentionTarget.Person -> target.id
            }
        return mapOf("kind" to kind, "id" to id, "label" to choice.label)
    }

    /**
     * When array yields null, the mentions are refused rather than treated as none. encode always
     * writes a list here.
     */
    fun mentions(value: JsonElement?): List<SpaceMentionChoice> {
        val raw = value.array ?: throw ChiefError.unreadable("saved Space mentions")
        // More than 20 mentions refuses the list instead of trimming it.
        if (raw.size > 20) {
            throw ChiefError.unreadable("saved Space mentions")
        }
        val result =
            raw.map { node ->
                val id = ChatJson.text(node["id"])
                val label = ChatJson.text(node["label"])
                // An agent id must also pass ChatApi.isUuid, while a person id only needs isId. An
                // unknown kind yields null and is refused.
                val target =
                    when (node["kind"].string) {
                        "person" -> id
                        "agent" -> id?.takeIf { ChatApi.isUuid(it) }
                        else -> null
                    }
                if (target == null || !ChatApi.isId(target) || label == null || label.length > 320) {
                    throw ChiefError.unreadable("saved Space mention")
                }
                // target can only be non-null for "person" or "agent", so any kind other than
                // "agent" here is a person.
                SpaceMentionChoice(
                    target = if (node["kind"].string == "agent") SpaceMentionTarget.Agent(target) else SpaceMentionTarget.Person(target),
                    label = label,
                )
            }
        // A duplicate mention refuses the whole list.
        if (result.map { it.id }.toSet().size != result.size) {
            // Mentions are compared by the choice's id.
            throw ChiefError.unreadable("saved duplicate Space mentions")
        }
        return result
    }
}
