package ai.selrira.chief.client.places

import ai.selrira.chief.client.ChiefJson
import ai.selrira.chief.client.get
import ai.selrira.chief.client.getArray
import ai.selrira.chief.client.getString
import ai.selrira.chief.contract.pre

import kotlinx.serialization.json.JsonElement

/**
 * One search hit: an original, where it came from, and its cited excerpts.
 * Every passage of it is addressed as `a/<artifactId>`, with `@<artifactVersionId>`
 * when a version is pinned.
 */
class OriginalHit(
    val artifactId: String,
    /** The pinned version, if any. */
    val artifactVersionId: String?,
    /** The system the original is from. */
    val source: String?,
    val title: String?,
    val uri: String?,
    /** When the source wrote it (modified, else created). */
    val at: String?,
    /** The cited excerpts' texts, in order. */
    val excerpts: List<String>,
) {
    init {
        pre(artifactId.isNotEmpty()) { "a hit names its original" }
    }

    /** `a/<artifactId>[@<artifactVersionId>]` — the wire shape every open path writes. */
    val handle: String
        get() {
            val version = artifactVersionId
            // An empty version counts as none, so "a/x1@" is never written. Id "x1" with version
            // "v2" gives "a/x1@v2".
            return if (version.isNullOrEmpty()) "a/$artifactId" else "a/$artifactId@$version"
        }

    /**
     * The hit as passages: one per excerpt, all under the SAME handle. A hit with
     * no excerpts gives one passage with empty text.
     */
    val passages: List<Passage>
        get() {
            // Built on each read of passages and shared by every passage of that read.
            val origin = ChiefJson.objectOf(
                "kind" to "original",
                "source" to source,
                "title" to title,
                "uri" to uri,
                "at" to at,
            )
            // The empty body keeps a hit with no excerpts as one passage, so its handle can still
            // be opened.
            val bodies = excerpts.ifEmpty { listOf("") }
            return bodies.map { Passage(handle, it, source, origin) }
        }

    companion object {
        /**
         * Parses one search hit. A hit with no artifact id cannot be opened, so it
         * is not one. Excerpts without text are dropped.
         */
        fun of(value: JsonElement): OriginalHit? {
            val artifactId = getString(get(value, "artifactId"))
            // An empty id is rejected here, so it returns null instead of failing the
            // constructor's check.
            if (artifactId.isNullOrEmpty()) return null
            // Title, uri, kind and time all come from the envelope's source. The modified time
            // wins over the created time.
            val source = get(get(value, "sourceEnvelope"), "source")
            return OriginalHit(
                artifactId = artifactId,
                artifactVersionId = getString(get(value, "artifactVersionId")),
                source = getString(get(source, "sourceType")),
                title = getString(get(source, "title")),
                uri = getString(get(source, "uri")),
                at = getString(get(source, "sourceModifiedAt"))
                    ?: getString(get(source, "sourceCreatedAt")),
                excerpts = getArray(get(value, "excerpts")).orEmpty()
                    .mapNotNull { getString(get(it, "text")) },
            )
        }
    }
}
