/*
 * Holds a repository id and path read from JSON, and id joins them with a NUL separator.
 */
package ai.selrira.chief.client.places

import kotlinx.serialization.json.JsonElement

data class CollaborationResource(
    val repoId: String,
    val path: String
) {
    val id: String
        get() = "$repoId\u0000$path"

    companion object {
        fun of(value: JsonElement): CollaborationResource =
            CollaborationResource(
                repoId = value.word("repoId", 2_000),
                path = value.word("path", 8_000)
            )
    }
}
