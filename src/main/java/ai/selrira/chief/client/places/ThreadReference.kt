/*
 * Turns one JSON thread reference into a typed artifact, job or project reference, and turns a
 * list of them into references without repeated ids. of() reads the kind label, builds the
 * matching Kind, and rejects the entry when a required field is missing or invalid. It then adds
 * the title, the source path from the nested capture identity, and the manifest fields. The
 * derived id drives equality, hashing and the de-duplication in all().
 */
package ai.selrira.chief.client.places

import ai.selrira.chief.client.bool
import ai.selrira.chief.contract.ContractKind
import ai.selrira.chief.contract.check
import kotlinx.serialization.json.JsonElement

/**
 * Every lookup below passes both the camelCase and the snake_case spelling of each key.
 */
class ThreadReference(
    val kind: Kind,
    val title: String?,
    private val sourcePath: String?,
    val manifestRevision: Int?,
    val manifestHash: String?,
    private val pathConflict: Boolean,
) {
    sealed class Kind {
        data class Artifact(val id: String, val version: String) : Kind()
        data class Job(val post: String) : Kind()
        data class Project(val key: String, val version: String?) : Kind()
    }
    /**
     * Keys the reference by kind and ids, so two references with the same ids share an id whatever
     * their title. A project with no version gets the word "review", so key "abc" gives
     * "project:abc:review".
     */
    val id: String get() = when (val value = kind) {
        is Kind.Artifact -> "artifact:${value.id}:${value.version}"
        is Kind.Job -> "job:${value.post}"
        is Kind.Project -> "project:${value.key}:${value.version ?: "review"}"
    }
    /**
     * Only artifact references have a handle. For other kinds it is null.
     */
    val handle: String? get() = (kind as? Kind.Artifact)?.let { "a/${it.id}@${it.version}" }
    /**
     * A non-empty title wins. An empty or missing title falls back to fixed wording for the kind.
     */
    val label: String get() = title?.takeIf { it.isNotEmpty() } ?: when (kind) {
        is Kind.Artifact -> "Read source"
        is Kind.Job -> "Open job and result"
        is Kind.Project -> "Project context"
    }
    /**
     * Equality also needs the same sourcePath. hashCode uses only id, so equal references still
     * hash alike.
     */
    override fun equals(other: Any?): Boolean = other is ThreadReference && other.id == id && other.sourcePath == sourcePath
    override fun hashCode(): Int = id.hashCode()
    companion object {
        fun of(value: JsonElement): ThreadReference? {
            val json = ThreadJson
            val kindLabel = json.text(value, "kind") ?: return null
            val kind = when (kindLabel) {
                "artifact" -> Kind.Artifact(
                    id = json.uuid(value, "artifactId", "artifact_id") ?: return null,
                    version = json.uuid(value, "artifactVersionId", "artifact_version_id") ?: return null,
                )
                "job" -> Kind.Job(post = json.uuid(value, "postId", "post_id") ?: return null)
                "project" -> {
                    val key = json.text(value, "proposalKey", "proposal_key") ?: return null
                    // Accepts only keys of at most 100 ASCII letters, digits, underscores and
                    // hyphens.
                    if (key.length > 100 || !Regex("^[A-Za-z0-9_-]+$").matches(key)) return null
                    val versionField = json.field(value, "viewVersionId", "view_version_id")
                    val version = json.uuid(value, "viewVersionId", "view_version_id")
                    // An absent version gives a project with a null version. A version field that
                    // is present but does not read as a uuid rejects the whole reference.
                    if (versionField != null && version == null) return null
                    Kind.Project(key = key, version = version)
                }
                else -> return null
            }
            // sourcePath is read from this nested object, not from the top level.
            val identity = json.field(value, "captureIdentity", "capture_identity")
            return ThreadReference(
                kind = kind,
                title = json.text(value, "title"),
                sourcePath = identity?.let { json.text(it, "sourcePath", "source_path") },
                manifestRevision = json.int(value, "manifestRevision", "manifest_revision"),
                manifestHash = json.text(value, "manifestHash", "manifest_hash"),
                pathConflict = json.field(value, "capturePathConflict", "capture_path_conflict").bool == true,
            )
        }
        fun all(values: List<JsonElement>): List<ThreadReference> {
            val references = values.mapNotNull(::of)
            val seen = linkedSetOf<String>()
            // Keeps the first reference for each id and drops later ones, even when their
            // sourcePath differs. Input order is preserved.
            val ordered = references.filter { seen.add(it.id) }
            check(ContractKind.POSTCONDITION, ordered.map { it.id }.toSet().size == ordered.size) { "each reference once" }
            return ordered
        }
    }
}
