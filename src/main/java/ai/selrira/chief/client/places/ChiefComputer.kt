package ai.selrira.chief.client.places

import ai.selrira.chief.client.get
import ai.selrira.chief.client.array
import ai.selrira.chief.client.bool
import ai.selrira.chief.client.obj
import ai.selrira.chief.contract.pre
import kotlinx.serialization.json.JsonElement

/** A computer: its device id, name, status, the page it opens, the engines it carries, and whether it is the primary one. */
class ChiefComputer(val deviceId: String, val name: String, val status: StatusWords, val path: String, val engines: String?, val primary: Boolean) {
    init { pre(deviceId.isNotEmpty() && name.isNotEmpty() && path.isNotEmpty()) { "a computer by its id and name, with its page" } }

    companion object {
        /** The computers off the first 20 entries of a JSON array; entries without a deviceId or name are dropped. */
        fun listOf(element: JsonElement?): List<ChiefComputer> {
            // Twenty entries are taken before invalid ones are dropped, so the list can hold fewer
            // than 20 computers.
            val items = element.array.orEmpty().take(20).mapNotNull { of(it) }
            // dedupe by deviceId case-insensitively; keep at most the first primary, and promote none if none is marked
            val deduped = items.distinctBy { it.deviceId.lowercase() }
            val keep = deduped.indexOfFirst { it.primary }
            // A fresh object is built with primary false because the fields are read-only.
            return deduped.mapIndexed { i, c -> if (c.primary && i != keep) ChiefComputer(c.deviceId, c.name, c.status, c.path, c.engines, false) else c }
        }

        /** One computer entry; null when it is not an object or carries no deviceId or no usable `name`. */
        fun of(element: JsonElement?): ChiefComputer? {
            // This only rejects non-objects; the fields are read from element.
            element.obj ?: return null
            val id = OverviewRead.id(get(element, "deviceId")) ?: return null
            val name = OverviewRead.words(get(element, "name"), 200) ?: return null
            // a computer's wire `path` is its own; when it is absent or not a site-relative path,
            // fall back to /agents/computer/<deviceId>
            val path = OverviewRead.words(get(element, "path"), 300)?.takeIf { it.startsWith("/") && !it.startsWith("//") }
                ?: "/agents/computer/$id"
            return ChiefComputer(id, name, StatusWords.of(get(element, "status")),
                path, OverviewRead.words(get(element, "engines"), 300), get(element, "primary").bool == true)
        }
    }
}
