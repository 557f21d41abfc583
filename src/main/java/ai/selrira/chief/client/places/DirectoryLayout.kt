/*
 * Holds where directory rows sit (pinned, in groups, per-list arrangements), together with row
 * versions and two flags, and enforces its rules as preconditions at construction. `of` reads the
 * JSON leniently, discarding entries that would break those rules rather than failing. One `seen`
 * set is shared across pinned and group rows, which keeps each row to a single place. `placedKeys`
 * and `versionsOf` cap and filter the nested collections. `keeping` narrows the rows while leaving
 * groups, versions and lists unchanged.
 */
package ai.selrira.chief.client.places

import ai.selrira.chief.client.ChatJson
import ai.selrira.chief.client.array
import ai.selrira.chief.client.bool
import ai.selrira.chief.client.get
import ai.selrira.chief.client.string
import ai.selrira.chief.contract.ContractKind
import ai.selrira.chief.contract.check
import ai.selrira.chief.contract.pre

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/** The directory layout: pinned rows, groups of rows, a version per row key and one
 *  saved arrangement per list; each row is placed at most once. */
data class DirectoryLayout(
    val pinned: List<String> = emptyList(),
    val groups: List<DirectoryGroup> = emptyList(),
    /** A version per placeable row key, at most 1000. */
    val versions: Map<String, String> = emptyMap(),
    /** One saved arrangement per list, in the order of `DirectorySectionKey.lists`. */
    val lists: List<DirectoryListState> = DirectorySectionKey.lists.map { DirectoryListState(it) },
    val agentsApart: Boolean = false,
    val orgsApart: Boolean = false,
) {
    init {
        // Pinned and grouped rows are checked together, so a row that is both pinned and grouped
        // fails the first precondition.
        val all = pinned + groups.flatMap { it.rows }
        pre(all.toSet().size == all.size) { "each placed row once" }
        pre(groups.map { it.groupId }.toSet().size == groups.size) { "each group once" }
        pre(
            versions.size <= 1000 && versions.all { (row, version) ->
                DirectoryRows.placeable(row) && isVersion(version)
            },
        ) { "versions by row key, in their digits" }
        // The lists must match `DirectorySectionKey.lists` exactly: a missing, extra or reordered
        // entry fails.
        pre(lists.map { it.list } == DirectorySectionKey.lists) { "every list once, in its order" }
    }

    // Because each row is placed at most once, at most one group can match.
    fun groupOf(key: String): DirectoryGroup? = groups.firstOrNull { key in it.rows }
        .also { check(ContractKind.POSTCONDITION, it == null || key in it.rows) { "the group holding it" } }

    // This is rebuilt on every access, not cached.
    val placed: Set<String> get() = (pinned + groups.flatMap { it.rows }).toSet()

    // A group that loses all its rows stays as an empty group. Versions of dropped rows are kept
    // as well.
    fun keeping(keep: (String) -> Boolean): DirectoryLayout =
        copy(pinned = pinned.filter(keep), groups = groups.map { g -> g.copy(rows = g.rows.filter(keep)) })
            .also {
                check(
                    ContractKind.POSTCONDITION,
                    it.groups.map { g -> g.groupId } == groups.map { g -> g.groupId } &&
                        it.versions == versions &&
                        it.lists == lists,
                ) { "the same groups, versions and lists" }
            }

    companion object {
        /**
         * Accepts "0" or up to 19 digits with no leading zero, so "7" passes and "007" fails.
         */
        val VERSION = Regex("^(0|[1-9][0-9]{0,18})$")
        /** Two parts, each decimal digits or `-`, split by a colon. */
        val TOKEN = Regex("^([0-9]{1,20}|-):([0-9]{1,20}|-)$")

        fun isVersion(text: String) = VERSION.matches(text) // Decimal digits, no leading zero.

        fun isToken(text: String) = TOKEN.matches(text)

        /** The part of a valid `token` before its colon; null when invalid or `-`. */
        fun placePart(token: String): String? {
            // For example, "12:-" yields "12", while "-:5" and "12" both yield null.
            if (!isToken(token)) return null

            val part = token.substringBefore(':')

            return part.takeUnless { it == "-" }
        }

        /** Reads a layout from JSON, dropping invalid and repeated entries. */
        fun of(element: JsonElement?): DirectoryLayout {
            // Pinned rows claim `seen` first. If "a" is pinned and a group also lists it, the
            // group loses "a".
            val seen = linkedSetOf<String>()
            val pinned = (element["pinned"]?.array ?: emptyList())
                .mapNotNull { ChatJson.text(it)?.takeIf { row -> DirectoryRows.placeable(row) } }
                .filter { seen.add(it) }
            val ids = mutableSetOf<String>()
            val groups = (element["groups"]?.array ?: emptyList()).mapNotNull { g ->
                val id = ChatJson.text(g["groupId"])?.takeIf { it.length <= 40 } ?: return@mapNotNull null
                val name = ChatJson.text(g["name"])?.takeIf { it.length <= 40 } ?: return@mapNotNull null
                // The id is checked before the rows are read, so a duplicate group's rows never
                // enter `seen` and stay free for later groups.
                if (!ids.add(id)) return@mapNotNull null
                val rows = (g["rows"]?.array ?: emptyList())
                    .mapNotNull { ChatJson.text(it)?.takeIf { row -> DirectoryRows.placeable(row) } }
                    .filter { seen.add(it) }
                // An invalid version becomes null instead of dropping the group.
                val version = ChatJson.text(g["version"])?.takeIf { isVersion(it) }
                DirectoryGroup(
                    id, name, rows, version, DirectorySort.of(g["sort"]?.string), placedKeys(g["positioned"]),
                    versionsOf(g["orderVersions"], 2000),
                )
            }
            val lists = mutableMapOf<DirectorySectionKey, DirectoryListState>()
            for (s in element["lists"]?.array ?: emptyList()) {
                // Unknown sections and sections that are not lists are skipped.
                val list = DirectorySectionKey.of(s["list"]?.string)?.takeIf { it.isList } ?: continue
                if (list in lists) continue // the first entry for a list wins

                lists[list] = DirectoryListState(
                    list,
                    DirectorySort.of(s["sort"]?.string),
                    placedKeys(s["positioned"]).filter { DirectoryArrange.fits(list, it) },
                    versionsOf(s["orderVersions"], 2000),
                )
            }
            return DirectoryLayout(
                pinned,
                groups,
                versionsOf(element["versions"], 1000),
                DirectorySectionKey.lists.map { lists[it] ?: DirectoryListState(it) },
                element["agentsApart"]?.bool == true,
                element["orgsApart"]?.bool == true,
            )
        }

        /** The first 2000 `positioned` keys that are placeable, without repeats. */
        fun placedKeys(element: JsonElement?): List<String> = (element?.array ?: emptyList())
            .take(2000).mapNotNull { ChatJson.text(it)?.takeIf { row -> DirectoryRows.placeable(row) } }.distinct()

        /** Up to `cap` string versions by placeable row key of at most 80 chars. */
        fun versionsOf(element: JsonElement?, cap: Int): Map<String, String> {
            val versions = mutableMapOf<String, String>()
            for ((row, value) in (element as? JsonObject)?.entries ?: emptySet()) {
                // The cap counts only accepted entries. With cap 2 and three valid entries, the
                // first two in iteration order are kept.
                if (versions.size >= cap) break

                // Only string primitives count: "5" is accepted, while an unquoted 5 is skipped.
                val version = (value as? JsonPrimitive)?.takeIf { it.isString }?.content ?: continue

                if (row.length > 80 || !DirectoryRows.placeable(row) || !isVersion(version)) continue

                versions[row] = version
            }
            return versions
        }
    }
}
