/*
 * Holds a grant review's version, revision and scope hash, reads it strictly from JSON and writes
 * it back in the same three-key shape. of repeats the init condition before constructing, so bad
 * input yields null instead of failing in pre.
 */
package ai.selrira.chief.client.places

import ai.selrira.chief.client.ChiefJson
import ai.selrira.chief.client.string
import ai.selrira.chief.contract.pre
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

data class ChiefGrantReview(
    val version: Int,
    val revision: Int,
    val scopeHash: String,
) {
    init {
        // Accepts only version 2, a revision of at least 1 and a scope hash matching toolHash.
        pre(version == 2 && revision > 0 && toolHash.matches(scopeHash)) {
            "a complete supported review"
        }
    }

    /**
     * Rebuilt on every read, using the snake_case key scope_hash that of expects.
     */
    val wire: JsonObject
        get() = ChiefJson.objectOf(
            "version" to version,
            "revision" to revision,
            "scope_hash" to scopeHash,
        )

    companion object {
        fun of(element: JsonElement?): ChiefGrantReview? {
            val value = element as? JsonObject ?: return null
            // The key set must match exactly: an extra key such as note, or a missing one, returns
            // null.
            if (value.keys != setOf("version", "revision", "scope_hash")) return null
            val version = strictInt(value["version"]) ?: return null
            val revision = strictInt(value["revision"]) ?: return null
            val hash = value["scope_hash"].string ?: return null
            // Same test as init, checked first so that a bad value returns null.
            return if (version == 2 && revision > 0 && toolHash.matches(hash)) ChiefGrantReview(version, revision, hash) else null
        }
    }
}
