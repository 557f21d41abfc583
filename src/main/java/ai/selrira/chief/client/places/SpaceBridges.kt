package ai.selrira.chief.client.places

import ai.selrira.chief.client.array
import ai.selrira.chief.client.bool
import ai.selrira.chief.client.get
import ai.selrira.chief.client.int
import ai.selrira.chief.client.isNull
import ai.selrira.chief.client.number
import ai.selrira.chief.client.string
import ai.selrira.chief.contract.pre
import kotlinx.serialization.json.JsonElement

/**
 * The share of a Space's stuff's tasks the node filed under a project.
 *
 * [projects] is the filed breakdown, each project once and at most 100 of them. [noProject] is the share filed under no
 * project. [filed] is the count of those tasks.
 */
class SpaceBridges(val filed: Int, val projects: List<SpaceBridge>, val noProject: Double) {
    init {
        pre(filed >= 0 && noProject in 0.0..1.0) { "a count and a share" }
        pre(projects.size <= 100 && projects.map { it.projectId }.toSet().size == projects.size) {
            "each project once, at most 100"
        }
    }

    companion object {
        /** The bridges under the Place named [subject], or null when the answer carries none. */
        fun of(answer: JsonElement?, subject: String): SpaceBridges? {
            val places = answer["places"].array ?: return null
            val place = places.firstOrNull { it["id"].string == subject } ?: return null
            // A JSON null counts as no bridges.
            val bridges = place["bridges"]?.takeUnless { it.isNull } ?: return null

            // Without a readable, non-negative count there are no bridges at all. A bad noProject,
            // by contrast, only reads as 0.0.
            val filed = bridges["filed"].int?.takeIf { it >= 0 } ?: return null
            // A finite share between zero and one, or null.
            val share: (JsonElement?) -> Double? = { it.number?.takeIf { w -> w.isFinite() && w in 0.0..1.0 } }

            val seen = mutableSetOf<String>()
            // A missing list reads as empty. The cap counts raw rows, so dropped rows still use
            // slots.
            val projects = (bridges["projects"].array ?: emptyList<JsonElement>())
                .take(100).mapNotNull { row ->
                    val id = FilingIds.project(row["projectId"].string ?: return@mapNotNull null)
                        ?: return@mapNotNull null
                    // The id is marked seen before its weight is read. If the first row with an id
                    // has a bad weight, later rows with that id are dropped too.
                    if (!seen.add(id)) return@mapNotNull null
                    val weight = share(row["weight"]) ?: return@mapNotNull null
                    SpaceBridge(id, weight, row["named"].bool == true)
                }
            val noProject = share(bridges["noProject"]["weight"]) ?: 0.0
            return SpaceBridges(filed, projects, noProject)
        }
    }
}
