/*
 * Builds a key record from loosely shaped JSON, turning missing or mistyped optional fields into
 * null rather than failing. Only id, handle and adapter are required. Status is read from a nested
 * object, and local data is parsed only when the adapter is exactly local.
 */
package ai.selrira.chief.client.places

import ai.selrira.chief.client.ChatJson
import ai.selrira.chief.client.get
import ai.selrira.chief.client.array
import ai.selrira.chief.client.bool
import ai.selrira.chief.client.string
import kotlinx.serialization.json.JsonElement

data class KeyRecord(
    val id: String,
    val handle: String,
    val name: String?,
    val adapter: String,
    val service: String?,
    val account: String?,
    val enabled: Boolean,
    val createdAt: String?,
    val lastTestOk: Boolean?,
    val lastError: String?,
    val status: Status?,
    val problem: String?,
    val remembering: List<String>?,
    val expiresAt: String?,
    val local: KeyLocal?,
    val signing: String?,
) {
    data class Status(val kind: String, val words: String)

    companion object {
        fun of(element: JsonElement?): KeyRecord? {
            // If ChatJson.text yields null for id, handle or adapter, of() returns null for the
            // whole record.
            val id = ChatJson.text(get(element, "id")) ?: return null
            val handle = ChatJson.text(get(element, "handle")) ?: return null
            val adapter = ChatJson.text(get(element, "adapter")) ?: return null
            val words = ChatJson.text(get(get(element, "status"), "words"))
            // Status exists only when both words and kind are present; if either is missing,
            // status is null.
            val status = words?.let {
                ChatJson.text(get(get(element, "status"), "kind"))?.let { Status(it, words) }
            }
            return KeyRecord(
                id = id,
                handle = handle,
                name = get(element, "name")?.string,
                adapter = adapter,
                service = get(element, "service")?.string,
                account = get(element, "account")?.string,
                enabled = get(element, "enabled")?.bool ?: true,
                createdAt = get(element, "createdAt")?.string,
                lastTestOk = get(element, "lastTestOk")?.bool,
                lastError = get(element, "lastError")?.string,
                status = status,
                problem = get(element, "problem")?.string,
                remembering = get(element, "remembering")?.array?.mapNotNull { it.string },
                expiresAt = get(element, "expiresAt")?.string,
                local = if (adapter == "local") KeyLocal.of(get(element, "local")) else null,
                signing = get(element, "signing")?.string?.takeIf { it.isNotBlank() },
            )
        }
    }
}
