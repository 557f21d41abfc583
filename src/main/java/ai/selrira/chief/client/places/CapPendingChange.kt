/*
 * Reads one pending-change row from a server answer, giving a default title and a false agent flag
 * when those are missing.
 */
package ai.selrira.chief.client.places

import ai.selrira.chief.client.ChatJson
import ai.selrira.chief.client.get
import ai.selrira.chief.client.bool
import java.time.Instant
import kotlinx.serialization.json.JsonElement

/**
 * A change waiting on the cap page.
 */
data class CapPendingChange(
    val versionId: String,
    val title: String,
    val request: String?,
    val byAgent: Boolean,
    val createdAt: Instant?,
) {
    companion object {
        fun of(value: JsonElement): CapPendingChange? {
            // Without a version id the row gives null, which CapPage.of drops with mapNotNull
            // before keeping the first row for each id.
            val versionId = ChatJson.text(get(value, "versionId")) ?: return null
            return CapPendingChange(
                versionId = versionId,
                title = ChatJson.text(get(value, "title")) ?: "A change",
                request = ChatJson.text(get(value, "request")),
                byAgent = get(value, "byAgent").bool == true,
                createdAt = ChatJson.date(get(value, "createdAt")),
            )
        }
    }
}
