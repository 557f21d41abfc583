package ai.selrira.chief.client.places

import ai.selrira.chief.client.ChatJson
import ai.selrira.chief.client.array
import ai.selrira.chief.client.bool
import ai.selrira.chief.client.int
import ai.selrira.chief.client.string
import ai.selrira.chief.client.get
import ai.selrira.chief.contract.pre

import kotlinx.serialization.json.JsonElement

/** One row of a keys view: what the keys owner published about a key, in its words.
 *
 *  Build one with [of], which reads what the owner sent. The mark itself is reduced in
 *  [ServiceMark.of] and the capabilities one by one in [KeyCapability.of].
 *
 *  [capsUsing] is the count of capabilities drawing on the key, the number and never their
 *  identifiers. [id] is the key's address. */
data class KeySummary(
    val handle: String,
    val name: String?,
    val service: String?,
    val account: String?,
    val capabilities: List<KeyCapability>,
    val serviceId: String?,
    val serviceTitle: String?,
    val serviceMark: ServiceMark?,
    val tools: Int?,
    val health: KeyHealth?,
    val enabled: Boolean?,
    val testable: Boolean,
    val org: RowOrg?,
    val adapter: String?,
    val machine: String?,
    val connection: ConnectionFacts?,
    val capsUsing: Int?,
    val id: String?,
) {
    /**
     * These checks back the parser, which drops negative counts and a missing handle rather than
     * failing on them.
     */
    init {
        pre(handle.isNotEmpty()) { "a key has a handle" }
        pre(tools == null || tools >= 0) { "a count" }
        pre(capsUsing == null || capsUsing >= 0) { "a count of caps" }
    }

    companion object {
        /** Read one key the owner published, or null when it has no handle. Values past their
         *  length bounds, and negative counts, are read as absent. */
        fun of(value: JsonElement): KeySummary? {
            // A row with no handle is skipped as a whole, since every key is named by it.
            val handle = ChatJson.text(value["handle"]) ?: return null
            // An id longer than 80 characters is dropped, not cut; an 81-character id reads as
            // null.
            val serviceId = ChatJson.text(value["serviceId"])?.takeIf { it.length <= 80 }

            val serviceOwner = value["service"]
            // The title inside the service object wins over the row's own serviceTitle.
            val serviceTitle = ChatJson.text(serviceOwner["title"]) ?: ChatJson.text(value["serviceTitle"])
            // The mark is read off the row first, then off the service, and kept only when it
            // has a letter or a path.
            val serviceMark = (value["mark"] ?: serviceOwner["mark"])
                ?.takeIf { it["letter"] != null || it["path"] != null }
                ?.let { ServiceMark.of(it, serviceTitle ?: handle) }

            val name = value["name"].string
            // When the service yields no string, its title is used as the service instead.
            var service = serviceOwner.string
            if (service == null) service = ChatJson.text(serviceOwner["title"])
            val account = value["account"].string
            val capabilities = (value["capabilities"].array ?: emptyList()).mapNotNull { KeyCapability.of(it) }
            // A negative count becomes null here, so the init check never sees it.
            val tools = value["tools"].int?.takeIf { it >= 0 }
            val health = KeyHealth.of(value["health"])
            val enabled = value["enabled"].bool
            // A missing or unreadable flag counts as not testable. In contrast, enabled keeps
            // null.
            val testable = value["testable"].bool == true
            val org = RowOrg.of(value["org"])
            val adapter = ChatJson.text(value["adapter"])?.takeIf { it.length <= 40 }
            val machine = ChatJson.text(value["machine"])?.takeIf { it.length <= 200 }
            val connection = ConnectionFacts.of(value["connection"])
            // Only the number of capabilities using the key is kept.
            val capsUsing = value["usedBy"]["caps"].array?.size
            val id = ChatJson.text(value["id"])?.takeIf { it.length <= 64 }
            return KeySummary(
                handle, name, service, account, capabilities, serviceId, serviceTitle, serviceMark, tools,
                health, enabled, testable, org, adapter, machine, connection, capsUsing, id,
            )
        }
    }
}
