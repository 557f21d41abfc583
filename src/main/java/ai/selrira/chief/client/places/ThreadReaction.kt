package ai.selrira.chief.client.places

import ai.selrira.chief.client.get
import ai.selrira.chief.client.array
import ai.selrira.chief.client.string
import ai.selrira.chief.client.isNull
import ai.selrira.chief.contract.pre

import kotlinx.serialization.json.JsonElement

/** One reaction on a message, every fact the wire reports; emoji and who. */
public class ThreadReaction(
    public val emoji: String,
    public val userId: String,
    public val agentId: String?,
    public val name: String?,
    public val agentName: String?,
) {
    init {
        pre(emoji.isNotBlank() && emoji.length <= 64 && ChatApi.isUuid(userId)) {
            "a bounded reaction and its person"
        }
        pre(agentId == null || ChatApi.isUuid(agentId)) { "an agent reaction names its agent" }
    }

    public override fun equals(other: Any?): Boolean = other is ThreadReaction &&
            emoji == other.emoji && userId == other.userId && agentId == other.agentId &&
            name == other.name && agentName == other.agentName

    public override fun hashCode(): Int {
        var result = emoji.hashCode()
        result = 31 * result + userId.hashCode()
        result = 31 * result + (agentId?.hashCode() ?: 0)
        result = 31 * result + (name?.hashCode() ?: 0)
        result = 31 * result + (agentName?.hashCode() ?: 0)
        return result
    }

    public override fun toString(): String =
        "ThreadReaction(emoji=$emoji, userId=$userId, agentId=$agentId, name=$name, " +
                "agentName=$agentName)"

    public companion object {
        /** The quick reactions, each with its accessible name. */
        public val quick: List<String> = listOf("👍", "❤️", "😂", "😮", "😢", "🙏", "😊")

        private val names: List<String> =
            listOf("Thumbs up", "Heart", "Laugh", "Surprised", "Sad", "Thanks", "Smile")

        /** A reaction choice is one bounded, control-free run of text. */
        public fun isBoundedEmoji(emoji: String): Boolean = emoji.isNotBlank() &&
            emoji.codePointCount(0, emoji.length) <= 16 && emoji.none { Character.isISOControl(it) }

        /**
         * The accessible name for a quick reaction, whether adding, changing to or removing it.
         * Outside the quick set the caller supplies a name through [actionLabel] instead.
         */
        public fun action(emoji: String, currentEmoji: String?): String {
            // names is indexed by position in quick, so the two lists must keep the same length
            // and order.
            val index = quick.indexOf(emoji)
            pre(index >= 0) { "a supported quick reaction" }
            return actionLabel(names[index], emoji, currentEmoji)
        }

        /**
         * The accessible name for a reaction on [emoji], named by the caller.
         */
        public fun actionLabel(
            name: String,
            emoji: String,
            currentEmoji: String?,
        ): String {
            pre(name.isNotBlank() && isBoundedEmoji(emoji)) { "a named, bounded reaction choice" }
            return when {
                // Equality is tested first: with 👍, current 👍 gives "Remove Thumbs up reaction",
                // current ❤️ gives "Change reaction to Thumbs up", and none gives "Add Thumbs up
                // reaction".
                currentEmoji == emoji -> "Remove $name reaction"
                currentEmoji != null -> "Change reaction to $name"
                else -> "Add $name reaction"
            }
        }

        /** Read one reaction list, every fact the wire reports; `null` on a bad list. */
        public fun read(element: JsonElement?): List<ThreadReaction>? {
            val items = element.array ?: return null
            // More than 1,000 entries rejects the list rather than truncating it.
            if (items.size > 1_000) return null
            val result = ArrayList<ThreadReaction>(items.size)
            for (item in items) {
                // These bounds match the init check, so constructing below never trips pre on wire
                // data.
                val emoji = item["emoji"].string?.takeIf {
                    it.isNotBlank() && it.length <= 64
                } ?: return null
                val userIdRaw = item["user_id"].string ?: item["userId"].string
                // Ids are lowercased before the UUID check, so mixed-case ids pass and the
                // duplicate check below compares one form.
                val userId = userIdRaw?.lowercase()?.takeIf { ChatApi.isUuid(it) } ?: return null
                // The agent key must be present: a missing key rejects the whole list, while an
                // explicit JSON null marks a person's own reaction and leaves agentId null.
                val agentIdElement = item["agent_id"] ?: item["agentId"] ?: return null
                val agentIdRaw = agentIdElement.string?.lowercase()
                if (!isNull(agentIdElement) && (agentIdRaw == null || !ChatApi.isUuid(agentIdRaw))) {
                    return null
                }
                result += ThreadReaction(
                    emoji = emoji,
                    userId = userId,
                    agentId = agentIdRaw,
                    name = item["name"].string?.take(320),
                    agentName = (item["agent_name"].string ?: item["agentName"].string)
                        ?.take(200),
                )
            }
            // A person or agent reacts at most once per message.
            val keys = result.map { it.userId to it.agentId }
            // One duplicate rejects the whole list: a user reacting twice with agentId null fails,
            // while the same user once with agent A and once with null makes two distinct keys.
            if (keys.toSet().size != result.size) return null
            return result
        }
    }
}
