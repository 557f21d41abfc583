package ai.selrira.chief.client.places

import ai.selrira.chief.client.ChatJson
import ai.selrira.chief.client.bool
import ai.selrira.chief.client.get
import kotlinx.serialization.json.JsonElement

/** One thing an agent may be given to read: a source, an account, a folder or a space. */
class AgentReadingChoice(
    /** Unique among the choices: the kind and the key. */
    val id: String,
    val kind: Kind,
    /** What the reading change names it by. */
    val key: String,
    val label: String,
    /** It is given now. */
    val chosen: Boolean,
    /** The conversation it stands for, when it stands for one. */
    val conversation: String?,
    /** How many originals it holds, when counted. */
    val originals: Int?,
) {
    /** What a choice is; [wire] is its `kind`. */
    enum class Kind(val wire: String) {
        SOURCE("source"),
        ACCOUNT("account"),
        FOLDER("folder"),
        SPACE("space"),
    }

    companion object {
        fun of(row: JsonElement): AgentReadingChoice? {
            val kind = Kind.entries.firstOrNull { it.wire == ChatJson.text(row["kind"]) } ?: return null
            val key = ChatJson.text(row["key"]) ?: return null
            return AgentReadingChoice(
                id = "${kind.wire}:$key",
                kind = kind,
                key = key,
                label = ChatJson.text(row["label"]) ?: key,
                chosen = row["chosen"].bool == true,
                conversation = ChatJson.text(row["conversationId"]),
                originals = ChatJson.int(row["originals"])?.takeIf { it >= 0 },
            )
        }

        /** A folder the reading names that the host's list doesn't carry: chosen, named by its key. */
        fun chosenFolder(key: String): AgentReadingChoice =
            AgentReadingChoice("${Kind.FOLDER.wire}:$key", Kind.FOLDER, key, key, true, null, null)
    }
}
