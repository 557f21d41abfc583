package ai.selrira.chief.client.places

import ai.selrira.chief.client.ChatJson
import ai.selrira.chief.client.array
import ai.selrira.chief.client.bool
import ai.selrira.chief.client.get
import ai.selrira.chief.client.obj
import ai.selrira.chief.client.string
import java.time.Instant
import kotlinx.serialization.json.JsonElement

/**
 * One message of a thread as the server presents it: the words and blocks ([text], photos, files,
 * voice, media), who said it, and what the server knows around it (routing, receipts, replies,
 * staff delivery).
 *
 * [own] reads a message of the owner's own conversation, [shared] one of a shared conversation
 * (every author is then [Role.SHARED]). Keys are read in camelCase (history answers are re-keyed).
 */
class ThreadMessage(
    val id: String,
    val seq: Int?,
    val clientKey: String?,
    val text: String,
    val role: Role,
    val authorId: String?,
    val authorName: String?,
    val authorGuest: Boolean,
    /** The person who said it, for a person's message. */
    val saidBy: String?,
    /** The agent that wrote it, by name or slug. */
    val agent: String?,
    val agentId: String?,
    /** The computer it came from. */
    val machine: String?,
    val at: Instant?,
    val replyTo: String?,
    val replyPreview: ThreadReplyPreview?,
    val revision: Int?,
    val deleted: Boolean,
    val reactions: List<ThreadReaction>,
    /** How many photos it carries. */
    val photos: Int,
    /** Its file blocks, as the server sent them. */
    val files: List<JsonElement>,
    val voiceMemos: List<ChatVoiceMemo>,
    val voiceTranscript: ThreadVoiceTranscript?,
    val historicalMedia: List<ConversationMedia>,
    val runEntry: ThreadRunEntry?,
    val runSummary: ThreadRunSummary?,
    val operationalAlert: ThreadOperationalAlert?,
    val evidence: ThreadMessageEvidence,
    val chiefRouting: ThreadChiefRouting?,
    val communication: ThreadCommunication?,
    val askOwner: List<MessageAskOwner>,
    val groupReply: ThreadGroupReply?,
    val receiptInfo: ThreadMessageReceiptInfo?,
    val access: List<MessageAccess>,
    val threadRoot: String?,
    val threadReplyCount: Int?,
    val threadLastReplyAt: Instant?,
    val threadRepliers: List<ThreadReplier>,
    val threadUnread: Int,
    /** Sessions it names. */
    val sessionMentions: List<String>,
    /** People it names, by id. */
    val personMentions: List<String>,
    /** The people it was meant for, by id; null when the server doesn't say. */
    val intendedHumanRecipients: List<String>?,
    val intendedHumanNames: Map<String, String>,
    val humanReceipts: List<ThreadHumanReceipt>,
    /** The directed send it belongs to. */
    val directedId: String?,
    val directedIds: List<String>,
    val directedGroup: Boolean,
    val staffDelivery: String?,
    val staffDeliveryState: String?,
    val staffDeliveryDisposition: String?,
    val staffDeliveryHandling: String?,
    val staffPausePage: String?,
    val staffCard: String?,
) {
    /** Who speaks: the owner, an assistant, or a member of a shared conversation. */
    enum class Role { PERSON, ASSISTANT, SHARED }

    companion object {
        /** A message of the owner's own conversation; null when it has no id or role. */
        fun own(value: JsonElement): ThreadMessage? {
            val role = when (ChatJson.text(value["role"])) {
                "user", "person" -> Role.PERSON
                "assistant", "agent" -> Role.ASSISTANT
                else -> return null
            }
            return read(value, role, ThreadMessageEvidence.own(value, ChatJson.text(value["conversationId"])))
        }

        /** A message of a shared conversation; null when it has no id. */
        fun shared(value: JsonElement): ThreadMessage? = read(value, Role.SHARED, ThreadMessageEvidence.shared(value))

        private fun read(value: JsonElement, role: Role, evidence: ThreadMessageEvidence): ThreadMessage? {
            if (value.obj == null) return null
            val id = ChatJson.text(value["id"])?.lowercase()?.takeIf { ChatApi.isUuid(it) } ?: return null
            val blocks = value["content"].array.orEmpty()
            val text = ChatJson.text(value["text"])
                ?: blocks.filter { it["type"].string == "text" }.mapNotNull { it["text"].string }.joinToString("\n")
            val mentions = value["mentions"].array.orEmpty()
            fun mentioned(kind: String, key: String) =
                mentions.filter { it["kind"].string == kind }.mapNotNull { ChatJson.text(it[key]) }.distinct()
            val facts = ThreadMessageOwnFacts.of(value)
            val receipts = value["humanReceipts"].array.orEmpty().mapNotNull { ThreadHumanReceipt.of(it) }
            return ThreadMessage(
                id = id,
                seq = ChatJson.int(value["seq"]),
                clientKey = ChatJson.text(value["clientMessageKey"] ?: value["clientKey"]),
                text = text,
                role = role,
                authorId = ChatJson.text(value["authorId"] ?: value["userId"])?.lowercase(),
                authorName = ChatJson.text(value["authorName"]),
                authorGuest = value["authorGuest"].bool == true,
                saidBy = ChatJson.text(value["saidBy"]),
                agent = ChatJson.text(value["agent"]),
                agentId = ChatJson.text(value["agentId"])?.lowercase(),
                machine = ChatJson.text(value["machine"]),
                at = ChatJson.date(value["createdAt"] ?: value["at"]),
                replyTo = ChatJson.text(value["replyTo"])?.lowercase(),
                replyPreview = ThreadReplyPreview.read(value["replyPreview"]),
                revision = ChatJson.int(value["revision"]),
                deleted = value["deleted"].bool == true,
                reactions = value["reactions"].array.orEmpty().mapNotNull { reaction ->
                    val emoji = ChatJson.text(reaction["emoji"]) ?: return@mapNotNull null
                    val userId = ChatJson.text(reaction["userId"])?.lowercase()
                        ?.takeIf { ChatApi.isUuid(it) } ?: return@mapNotNull null
                    val agentId = ChatJson.text(reaction["agentId"])?.lowercase()?.takeIf { ChatApi.isUuid(it) }
                    if (!ThreadReaction.isBoundedEmoji(emoji)) return@mapNotNull null
                    ThreadReaction(emoji, userId, agentId, ChatJson.text(reaction["name"]), ChatJson.text(reaction["agentName"]))
                },
                photos = blocks.count { it["type"].string == "image" },
                files = blocks.filter { it["type"].string == "file" }.map { ChatJson.snakeKeys(it) },
                voiceMemos = ChatVoiceMemo.blocks(value["content"]),
                voiceTranscript = ThreadVoiceTranscript.of(value["content"]),
                historicalMedia = ConversationMedia.inBlocks(blocks, id),
                runEntry = ThreadRunEntry.of(blocks),
                runSummary = ThreadRunSummary.of(blocks),
                operationalAlert = ThreadOperationalAlert.of(blocks),
                evidence = evidence,
                chiefRouting = value["chiefRouting"]?.let { ThreadChiefRouting.of(ChatJson.snakeKeys(it)) },
                communication = value["communication"]?.let { ThreadCommunication.of(it) },
                askOwner = MessageAskOwner.list(value["askOwner"]),
                groupReply = ThreadGroupReply.read(value["groupReply"]),
                receiptInfo = value["receiptInfo"]?.let { ThreadMessageReceiptInfo.of(it) },
                access = MessageAccess.list(value["access"]),
                threadRoot = ChatJson.text(value["threadRoot"])?.lowercase(),
                threadReplyCount = ChatJson.int(value["threadReplyCount"])?.takeIf { it >= 0 },
                threadLastReplyAt = ChatJson.date(value["threadLastReplyAt"]),
                threadRepliers = ThreadReplier.list(value["threadRepliers"]),
                threadUnread = ChatJson.count(value["threadUnread"]),
                sessionMentions = mentioned("session", "sessionId"),
                personMentions = mentioned("person", "userId"),
                intendedHumanRecipients = value["intendedHumanRecipients"].array
                    ?.mapNotNull { ChatJson.text(it)?.lowercase() },
                intendedHumanNames = value["intendedHumanNames"].obj.orEmpty()
                    .mapNotNull { (userId, name) -> ChatJson.text(name)?.let { userId.lowercase() to it } }.toMap(),
                humanReceipts = receipts.distinctBy { it.userId },
                directedId = ChatJson.text(value["directedId"]),
                directedIds = value["directedIds"].array.orEmpty().mapNotNull { ChatJson.text(it) }.distinct(),
                directedGroup = value["directedGroup"].bool == true,
                staffDelivery = facts?.staffDelivery,
                staffDeliveryState = facts?.staffDeliveryState,
                staffDeliveryDisposition = facts?.staffDeliveryDisposition,
                staffDeliveryHandling = facts?.staffDeliveryHandling,
                staffPausePage = facts?.staffPausePage,
                staffCard = facts?.staffCard,
            )
        }
    }
}
