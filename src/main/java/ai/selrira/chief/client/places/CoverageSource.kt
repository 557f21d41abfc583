/*
 * Builds one coverage source from a JSON element by reading five keys through the client's JSON
 * accessors, where only the name gets a fallback and no other value is checked or bounded.
 */
package ai.selrira.chief.client.places

import ai.selrira.chief.client.get
import ai.selrira.chief.client.bool
import ai.selrira.chief.client.int
import ai.selrira.chief.client.string

import kotlinx.serialization.json.JsonElement

/** One source in a [Coverage]. */
class CoverageSource(
    /** The source's name, from "source", else "name", else "unknown". */
    val sourceName: String,
    val key: String?,
    val originals: Int?,
    val through: String?,
    val arriving: Boolean?,
) {
    companion object {
        /**
         * Unlike the delivery readers, originals is taken exactly as read, so a negative count
         * passes through unchanged.
         */
        fun of(value: JsonElement): CoverageSource = CoverageSource(
            sourceName = value.get("source").string
                ?: value.get("name").string
                ?: "unknown",
            key = value.get("key").string,
            originals = value.get("originals").int,
            through = value.get("through").string,
            arriving = value.get("arriving").bool,
        )
    }
}
