package ai.selrira.chief.client.places

import ai.selrira.chief.client.bool
import ai.selrira.chief.client.string
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

/**
 * The last health check: whether it was ok, when it ran, and what went wrong.
 */
public data class KeyHealth(
    public val ok: Boolean?,
    public val checkedAt: String?,
    public val problem: String?,
) {
    public companion object {
        /**
         * A non-object gives null. A missing field stays null, so a null ok means unknown, not
         * failed.
         */
        public fun of(element: JsonElement?): KeyHealth? {
            val value = element as? JsonObject ?: return null
            return KeyHealth(
                ok = value["ok"].bool,
                checkedAt = value["checkedAt"].string,
                problem = value["problem"].string,
            )
        }
    }
}
