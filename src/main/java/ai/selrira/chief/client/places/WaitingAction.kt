package ai.selrira.chief.client.places

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/**
 * One thing the owner can do about a waiting item: open a same-site [open] path, or send a [tool]
 * write (which a [holdable] one sends held, so it can be undone).
 */
class WaitingAction(
    val id: String,
    val label: String,
    val style: Style,
    val open: String?,
    val tool: WaitingTool?,
    val holdable: Boolean,
    /** It belongs under "More". */
    val more: Boolean,
    /** The field the owner picks before it is sent. */
    val choose: WaitingChoice?,
) {
    /** How its button looks. */
    enum class Style { PRIMARY, PLAIN, QUIET }

    val choice: WaitingChoice? get() = choose

    /** The tool's input, with [text] under the chosen field when there is one. */
    fun input(text: String?): JsonObject {
        val input = tool?.input ?: JsonObject(emptyMap())
        val field = choose?.field ?: return input
        return if (text == null) input else JsonObject(input + (field to JsonPrimitive(text)))
    }
}
