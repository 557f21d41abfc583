package ai.selrira.chief.client.places

import ai.selrira.chief.client.ChatJson
import ai.selrira.chief.client.get
import ai.selrira.chief.client.array
import ai.selrira.chief.client.int
import ai.selrira.chief.client.obj
import ai.selrira.chief.client.string
import ai.selrira.chief.contract.pre
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

/**
 * The executable program shown for a cap: the manifest, its source, the storage
 * each term bound, the template it built from, and the caps it captures as
 * dependencies.
 */
data class CapProgram(
    private val capId: String?,
    val proxyId: String?,
    val versionId: String,
    val specHash: String?,
    val manifest: JsonElement,
    val source: String,
    /** term → backing. */
    val bindings: Map<String, String>,
    val template: String?,
    /** "variable → cap id (in space id)" lines, one per dependency. */
    val dependencies: List<String>,
) {
    init { pre(versionId.isNotEmpty()) { "a program is a version's" } }
    companion object {
        /**
         * Null when versionId is missing or the manifest is not an object; other absent fields
         * fall back to null, empty or "".
         */
        fun of(answer: JsonElement): CapProgram? {
            val v = ChatJson.text(get(answer, "versionId")) ?: return null
            val manifest = get(answer, "manifest") as? JsonObject ?: return null
            // Bindings whose value is not a string are dropped rather than failing the whole
            // program.
            val bindings = get(answer, "bindings").obj?.mapNotNull { (k, el) ->
                el.string?.let { k to it }
            }?.toMap() ?: emptyMap()
            val t = get(answer, "template") as? JsonObject
            // The template's id, with its version appended when one is given.
            val template = t?.let {
                val id = ChatJson.text(get(it, "id")) ?: return@let null
                val version = get(it, "version").int
                // For example, id "base" with version 3 gives "base v3"; a template without an id
                // gives null.
                if (version != null) "$id v$version" else id
            }
            val deps = get(answer, "dependencies").array?.mapNotNull { el ->
                val variable = ChatJson.text(get(el, "variable"))
                val capId = ChatJson.text(get(el, "capId"))
                // A dependency missing its variable or capId is skipped; boxId only adds the "(in
                // space …)" suffix.
                if (variable == null || capId == null) null
                else "$variable → cap $capId" +
                    (ChatJson.text(get(el, "boxId"))?.let { " (in space $it)" } ?: "")
            } ?: emptyList()
            return CapProgram(
                capId = ChatJson.text(get(answer, "capId")),
                proxyId = ChatJson.text(get(answer, "proxyId")),
                versionId = v,
                specHash = get(answer, "specHash").string,
                manifest = manifest,
                source = get(answer, "source").string ?: "",
                bindings = bindings,
                template = template,
                dependencies = deps,
            )
        }
    }
}
