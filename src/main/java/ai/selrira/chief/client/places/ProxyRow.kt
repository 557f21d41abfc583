package ai.selrira.chief.client.places

import ai.selrira.chief.client.ChatJson
import ai.selrira.chief.client.array
import ai.selrira.chief.client.bool
import ai.selrira.chief.client.get
import ai.selrira.chief.client.int
import ai.selrira.chief.client.string

import kotlinx.serialization.json.JsonElement

/**
 * One website with its versions. [proxyId] is `null` when the source omits it or it
 * is too long.
 */
data class ProxyRow(
    val proxyId: String?,
    val name: String,
    val title: String?,
    val status: String,
    val versions: List<Version>,
) {
    /** False only when the status is `disabled`. */
    val enabled: Boolean get() = status != "disabled"

    data class Version(
        val versionId: String,
        val version: Int?,
        val status: String,
        val ok: Boolean,
    )

    companion object {
        /** A row without a name is null. */
        fun of(value: JsonElement): ProxyRow? {
            val name = ChatJson.text(value["name"]) ?: return null
            // A version without a usable versionId is dropped; the row itself is kept.
            val versions = (value["versions"].array ?: emptyList()).mapNotNull { item ->
                val id = ChatJson.text(item["versionId"]) ?: return@mapNotNull null
                // A missing status defaults to draft, and ok is true only for a JSON true.
                Version(
                    versionId = id,
                    version = item["version"].int,
                    status = item["status"].string ?: "draft",
                    ok = item["ok"].bool == true,
                )
            }
            // Row status defaults to active, so a row without one is enabled. The sort is stable:
            // versions 3, missing, 2 become 3, 2, missing, and equal numbers keep source order.
            return ProxyRow(
                // An id longer than 40 characters counts as none.
                proxyId = ChatJson.text(value["proxyId"])?.takeIf { it.length <= 40 },
                name = name,
                title = value["title"].string,
                status = value["status"].string ?: "active",
                // Highest version first; a missing version counts as 0.
                versions = versions.sortedByDescending { it.version ?: 0 },
            )
        }
    }
}
