package ai.selrira.chief.client.places

import ai.selrira.chief.client.ChatJson
import ai.selrira.chief.client.ChiefError
import ai.selrira.chief.client.array
import ai.selrira.chief.client.bool
import ai.selrira.chief.client.get
import kotlinx.serialization.json.JsonElement

/** Read-only preview of what a set of security changes would do. */
data class SecurityPreview(
    val changes: List<SecurityChange>,
    val opens: Int,
    val blocked: String?,
    val leftToAdmins: Boolean,
    val panel: SecurityPanel,
) {
    /**
     * Only a missing changes array fails the whole preview. The other fields tolerate absence:
     * leftToAdmins is false unless true, and panel is built even from null. Changes that
     * SecurityChange.of rejects are dropped.
     */
    companion object {
        /** @throws ChiefError when the answer's `changes` is missing; the error names the
         * [tool] whose answer was rejected. */
        fun of(answer: JsonElement, tool: String) = SecurityPreview(
            changes = (answer["changes"].array
                ?: throw ChiefError.unreadable(tool)).mapNotNull { SecurityChange.of(it) },
            opens = ChatJson.count(answer["opens"]),
            blocked = ChatJson.text(answer["blocked"]),
            leftToAdmins = answer["leftToAdmins"].bool == true,
            panel = SecurityPanel.of(answer["panel"]),
        )
    }
}
