package ai.selrira.chief.client.places

import ai.selrira.chief.client.bool
import ai.selrira.chief.client.get
import ai.selrira.chief.client.string
import java.time.Instant
import kotlinx.serialization.json.JsonElement

/**
 * One action a place has taken.
 *
 * It carries the id undo is keyed by, and it reads as a sentence and not as a tool name.
 *
 * @property target the thing the action was taken on, when it has one.
 */
class AgentEffect(
    val id: String,
    /** A named action, "other" when none is given. */
    val kind: String,
    /** What a person is shown. */
    val summary: String,
    val target: String?,
    val at: Instant?,
    /** The id to send back to take this decision back, present when undoable. */
    val undoId: String?,
) {
    companion object {
        fun of(value: JsonElement): AgentEffect? {
            // "effectId" wins over "id". An empty id gives no effect, since undo is keyed by it.
            val id = (value["effectId"].string ?: value["id"].string)
                ?.takeIf { it.isNotEmpty() } ?: return null
            val kind = value["kind"].string ?: "other"
            // An explicit undo decisionId wins. Otherwise "undoable" true reuses the effect id,
            // and anything else leaves undoId null. A missing summary shows the kind with spaces,
            // so "send_mail" becomes "send mail".
            return AgentEffect(
                id = id,
                kind = kind,
                summary = AgentsPlaceApi.words(value["summary"].string) ?: kind.replace("_", " "),
                target = value["target"].string,
                at = AgentsPlaceApi.time(value["occurredAt"].string ?: value["at"].string),
                undoId = value["undo"]["decisionId"].string
                    ?: if (value["undoable"].bool == true) id else null,
            )
        }
    }
}
