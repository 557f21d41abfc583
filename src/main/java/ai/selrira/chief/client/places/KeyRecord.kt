package ai.selrira.chief.client.places

import ai.selrira.chief.client.ChatJson
import ai.selrira.chief.client.get
import ai.selrira.chief.client.getArray
import ai.selrira.chief.client.getBool
import ai.selrira.chief.client.getString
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
            // id, handle and adapter are required; if any is absent or not text, the whole record
            // is null.
            val id = ChatJson.text(get(element, "id")) ?: return null
            val handle = ChatJson.text(get(element, "handle")) ?: return null
            val adapter = ChatJson.text(get(element, "adapter")) ?: return null
            // Status is kept only when both words and kind are present; either alone gives null.
            val words = ChatJson.text(get(get(element, "status"), "words"))
            val status = words?.let {
                ChatJson.text(get(get(element, "status"), "kind"))?.let { Status(it, words) }
            }
            // A missing enabled means true. Local details are read only for the "local" adapter. A
            // blank signing becomes null. Non-string remembering entries are dropped.
            return KeyRecord(
                id = id,
                handle = handle,
                name = get(element, "name")?.getString(),
                adapter = adapter,
                service = get(element, "service")?.getString(),
                account = get(element, "account")?.getString(),
                enabled = get(element, "enabled")?.getBool() ?: true,
                createdAt = get(element, "createdAt")?.getString(),
                lastTestOk = get(element, "lastTestOk")?.getBool(),
                lastError = get(element, "lastError")?.getString(),
                status = status,
                problem = get(element, "problem")?.getString(),
                remembering = get(element, "remembering")?.getArray()?.mapNotNull { it.getString() },
                expiresAt = get(element, "expiresAt")?.getString(),
                local = if (adapter == "local") KeyLocal.of(get(element, "local")) else null,
                signing = get(element, "signing")?.getString()?.takeIf { it.isNotBlank() },
            )
        }
    }
}
