/*
 * Defines a reviewable context label that is either a project reference or one exact artifact
 * version. The constructor is private, so outside code builds chips through `restored` or `about`.
 * These return null for an invalid combination, and the init checks repeat the same rule through
 * `fits`. `wire` gives the identifying fields for sending, without the title.
 */
package ai.selrira.chief.client.places

import ai.selrira.chief.contract.pre

/** A label a person may review: a project, or one original named exactly. */
data class ChatContextChip private constructor(
    val title: String,
    val projectId: String?,
    val viewVersionId: String?,
    val artifactId: String?,
    val artifactVersionId: String?,
    val manifestRevision: Int?,
    val manifestHash: String?,
) {
    init {
        pre(title.isNotBlank()) { "a chip is named" }
        pre(fits(projectId, viewVersionId, artifactId, artifactVersionId, manifestRevision, manifestHash)) {
            "a project, or an original named exactly"
        }
    }

    /**
     * The title is display only and is left out of the wire map.
     */
    fun wire(): Map<String, Any?> = mapOf(
        "projectId" to projectId,
        "viewVersionId" to viewVersionId,
        "artifactId" to artifactId,
        "artifactVersionId" to artifactVersionId,
        "manifestRevision" to manifestRevision,
        "manifestHash" to manifestHash,
    )

    companion object {
        fun fits(
            projectId: String?, viewVersionId: String?, artifactId: String?,
            artifactVersionId: String?, manifestRevision: Int?, manifestHash: String?,
        ): Boolean {
            // A set projectId means the chip is a project. Every artifact field must then be null,
            // or `fits` fails.
            val project = projectId != null
            val original = artifactId != null && artifactVersionId != null && manifestRevision != null && manifestHash != null
            // The hash must be exactly 64 characters, each a digit or a letter a–f in either case.
            val hash = manifestHash?.let {
                it.length == 64 && it.all { character -> character.isDigit() || character.lowercaseChar() in 'a'..'f' }
            } ?: false
            // Example: projectId "p1" with every other field null gives true, while projectId ""
            // gives false. An artifact with id "a", version "v", revision 1 and a valid hash gives
            // true; revision 0 gives false. Neither kind gives false.
            return if (project) {
                (0 < projectId.length && projectId.length <= 200
                    && (viewVersionId == null || viewVersionId.length <= 100)
                    && artifactId == null && artifactVersionId == null && manifestRevision == null && manifestHash == null)
            } else if (original) {
                (viewVersionId == null && artifactId.length in 1..100 && artifactVersionId.length in 1..100
                    && manifestRevision!! >= 1 && hash)
            } else false
        }

        // Checking first lets invalid stored fields yield null instead of reaching the init
        // checks.
        fun restored(
            title: String, projectId: String?, viewVersionId: String?, artifactId: String?,
            artifactVersionId: String?, manifestRevision: Int?, manifestHash: String?,
        ): ChatContextChip? {
            if (title.isBlank() || (!fits(projectId, viewVersionId, artifactId, artifactVersionId, manifestRevision, manifestHash))) return null
            return ChatContextChip(title, projectId, viewVersionId, artifactId, artifactVersionId, manifestRevision, manifestHash)
        }

        // Only artifact references that have both a manifest revision and a hash become chips. A
        // blank or missing title becomes "Original". The result is still null if `fits` rejects
        // the fields, for example an artifact id longer than 100.
        fun about(reference: ThreadReference): ChatContextChip? {
            val artifact = (reference.kind as? ThreadReference.Kind.Artifact) ?: return null
            val revision = reference.manifestRevision ?: return null
            val hash = reference.manifestHash ?: return null
            return restored(reference.title?.takeIf(String::isNotBlank) ?: "Original", null, null, artifact.id, artifact.version, revision, hash)
        }
    }
}
