package ai.selrira.chief.client.places

import ai.selrira.chief.client.ChiefJson
import ai.selrira.chief.client.get
import ai.selrira.chief.client.array
import ai.selrira.chief.client.string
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
            val artifactId = get(value, "artifactId").string
            // An empty id is rejected here, so it returns null instead of failing the
            // constructor's check.
            if (artifactId.isNullOrEmpty()) return null
            // Title, uri, kind and time all come from the envelope's source. The modified time
            // wins over the created time.
            val source = get(get(value, "sourceEnvelope"), "source")
            return OriginalHit(
                artifactId = artifactId,
                artifactVersionId = get(value, "artifactVersionId").string,
                source = get(source, "sourceType").string,
                title = get(source, "title").string,
                uri = get(source, "uri").string,
                at = get(source, "sourceModifiedAt").string
                    ?: get(source, "sourceCreatedAt").string,
                excerpts = get(value, "excerpts").array.orEmpty()
                    .mapNotNull { get(it, "text").string },
            )
        }
    }
}
