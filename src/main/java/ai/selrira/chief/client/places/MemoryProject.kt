package ai.selrira.chief.client.places

import ai.selrira.chief.client.get
import ai.selrira.chief.client.array
import ai.selrira.chief.client.bool
import ai.selrira.chief.client.string
import ai.selrira.chief.client.isNull
import ai.selrira.chief.contract.pre

import kotlinx.serialization.json.JsonElement

/**
 * A project as the user's sidebar renders it: its id and names, its state, the detail and
 * description, the repositories and folders it groups, the repositories shared into it, its
 * people and its conversation heads.
 *
 * [id] is the project's id or key.
 */
class MemoryProject(
    val id: String,
    private val name: String?,
    private val currentName: String?,
    val state: String?,
    val detail: String?,
    val description: String?,
    val repositories: List<String>,
    val folders: List<String>,
    val added: Boolean,
    val mergedInto: String?,
    val shared: List<SharedRepository>,
    val people: List<ProjectPerson>,
    val heads: List<String>,
) {
    init {
        // Constructing directly with an empty id fails here. of() returns null for that case
        // instead.
        pre(id.isNotEmpty()) { "a project is named by an id" }
        // of() keeps only UUID heads and drops repeats, so a parsed row always passes this check.
        pre(heads.isEmpty() || heads.all(ProjectKeys::isUuid)) { "heads are UUIDs" }
    }

    /** The title the row reads as — the name presented now, the creation-time name, or its id. */
    val title: String
        get() =
            currentName?.trim()?.takeIf { it.isNotEmpty() }
                ?: name?.trim()?.takeIf { it.isNotEmpty() } ?: id

    /** Names for count chips and people-only fallback rendering. */
    val collaborators: List<String>
        get() = people.map { it.name }

    /** True when the project's state is `tracked`. */
    val isTracked: Boolean
        get() = state == "tracked"

    /** Only these rows have a generated page the rail can open. */
    val hasPage: Boolean
        get() = ProjectKeys.isKey(id)

    companion object {
        fun of(value: JsonElement): MemoryProject? {
            // The id comes from "id" first, then "key". A row with neither yields null rather than
            // a project.
            val id =
                value.get("id")?.string ?: value.get("key")?.string ?: return null
            // Returning null here keeps an empty id away from the init precondition.
            if (id.isEmpty()) return null
            // A missing or non-array field gives an empty list. Entries that are not strings, or
            // are blank, are dropped.
            fun list(key: String): List<String> =
                value.get(key)?.array.orEmpty().mapNotNull { it.string?.takeIf(String::isNotBlank) }
            val collaborators = value.get("collaborators")?.array.orEmpty().mapNotNull { row ->
                // Accept an object with a name or label, or a bare string.
                val name =
                    row.get("name")?.string ?: row.get("label")?.string ?: row.string
                // A person whose name is absent or only whitespace is skipped, not kept with an
                // empty name.
                val clean = name?.trim()?.takeIf { it.isNotEmpty() } ?: return@mapNotNull null
                // Any chiefAccount value that is present and not JSON null marks the person as
                // having an account.
                ProjectPerson(
                    clean,
                    (row.get("contact")?.string ?: row.get("identityHint")?.string)
                        ?.takeIf(String::isNotBlank),
                    row.get("chiefAccount")?.let { !it.isNull } == true,
                )
            }
            // An entry is kept only when both repository and ownedBy are non-empty strings.
            val shared = value.get("repositoriesShared")?.array.orEmpty().mapNotNull {
                val repo = it.get("repository")?.string?.takeIf(String::isNotEmpty) ?: return@mapNotNull null
                val owner = it.get("ownedBy")?.string?.takeIf(String::isNotEmpty) ?: return@mapNotNull null
                SharedRepository(repo, owner)
            }
            // The first non-blank of these fields is the row's detail.
            val detail =
                listOf("detail", "summary", "why")
                    .firstNotNullOfOrNull { value.get(it)?.string?.takeIf(String::isNotBlank) }
            // A missing "added" reads as false.
            return MemoryProject(
                id = id,
                name = value.get("name")?.string,
                currentName = value.get("currentName")?.string,
                state = value.get("state")?.string,
                detail = detail,
                description = value.get("description")?.string?.takeIf(String::isNotBlank),
                repositories = list("repositories"),
                folders = list("folders"),
                added = value.get("added")?.bool == true,
                mergedInto = value.get("mergedInto")?.string?.takeIf(String::isNotEmpty),
                shared = shared,
                people = collaborators,
                heads = list("heads").filter(ProjectKeys::isUuid).distinct(),
            )
        }
    }
}
