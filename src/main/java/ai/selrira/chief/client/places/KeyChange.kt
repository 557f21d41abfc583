package ai.selrira.chief.client.places

import ai.selrira.chief.client.ChiefJson
import ai.selrira.chief.contract.pre

import kotlinx.serialization.json.JsonObject

/**
 * A change to a key — one struct whatever was changed; a field left null is not sent as a change.
 */
data class KeyChange(
    val handle: String? = null,
    private val enabled: Boolean? = null,
    private val remember: KeyRemembering? = null,
    val notes: List<KeyNote>? = null,
    val makers: List<String>? = null,
    /** Folder paths, each with whether it is included. */
    private val folders: Map<String, Boolean>? = null,
) {
    init {
        // When folders are given, there must be 1 to 500 of them, and each path must be 1 to 1040
        // characters long. An empty map fails rather than meaning no change; use null for that.
        pre(folders == null || (folders.isNotEmpty() && folders.size <= 500 &&
            folders.keys.all { it.length in 1..1040 }), { "folders, each by its path" })
    }

    /** The wire shape of the change for the key [keyId]. */
    fun input(keyId: String): JsonObject {
        pre(keyId.isNotEmpty(), { "a key is named by its id" })
        return ChiefJson.objectOf(
            "keyId" to keyId,
            "handle" to handle,
            "enabled" to enabled,
            "remember" to when (val r = remember) {
                KeyRemembering.Everything -> true
                KeyRemembering.Nothing -> false
                is KeyRemembering.Only -> r.sources
                null -> null
            },
            "notes" to notes?.map { it.input() },
            "makers" to makers,
            "folders" to folders?.map { (path, include) ->
                mapOf("path" to path, "include" to include)
            },
        )
    }

    /** Whether this changes nothing. */
    val isEmpty: Boolean get() =
        handle == null && enabled == null && remember == null &&
            notes == null && makers == null && folders == null
}
