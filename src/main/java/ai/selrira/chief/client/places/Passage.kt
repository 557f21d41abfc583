package ai.selrira.chief.client.places

import ai.selrira.chief.client.bool
import ai.selrira.chief.client.get
import ai.selrira.chief.client.isNull
import ai.selrira.chief.client.string
import ai.selrira.chief.contract.pre
import java.time.Instant
import kotlinx.serialization.json.JsonElement

/** A passage the person wrote — one cited origin, reachable by handle. */
class Passage(
    val handle: String,
    val text: String?,
    val source: String?,
    val provenance: JsonElement?,
    val pinTitle: String? = null,
    val available: Boolean? = null,
    val reason: String? = null,
) {
    init {
        // of returns null before this point on an empty handle, so a parsed passage never trips
        // this check.
        pre(handle.isNotEmpty()) { "a passage has its handle" }
    }

    /**
     * The provenance title wins over the pinned title, and a blank result becomes null.
     */
    val title: String?
        get() = (provenance?.get("title")?.string ?: pinTitle)?.takeIf { it.isNotBlank() }

    val at: java.time.Instant?
        get() {
            // Keys are tried in this order and the first that parses wins, so "at" beats
            // "authoredAt".
            for (k in listOf("at", "authoredAt", "publishedAt", "modifiedAt")) {
                ChiefInstant.parse(provenance?.get(k)?.string)?.let { return it }
            }
            return null
        }

    /** The origin, openable in the browser. */
    val link: String? get() = MemoryLinks.web(provenance?.get("uri")?.string)

    /**
     * Who wrote this. Views (kind "view" or a v/ handle) come first; observations
     * (kind "observation" or an o/ handle) are the agent's, the user's, or a named
     * author's. Everything else is original.
     */
    val authorship: Authorship
        get() {
            val kind = provenance?.get("kind")?.string
            // Views are checked first, so a v/ handle stays a view even when provenance says
            // observation.
            if (kind == "view" || handle.startsWith("v/"))
                return Authorship.View
            if (kind == "observation" || handle.startsWith("o/")) {
                val author = provenance?.get("author")?.string ?: ""
                // Agent marking outranks any named author. An empty author otherwise falls back to
                // Original.
                if (provenance?.get("representation")?.string == "agent_authored" || author == "agent")
                    return Authorship.Agent
                return when {
                    author == "user" -> Authorship.Yours
                    author.isEmpty() -> Authorship.Original
                    else -> Authorship.Someone(author)
                }
            }
            return Authorship.Original
        }

    /** Gone when marked unavailable or when there is no text. */
    val isGone: Boolean get() = available == false || text == null

    companion object {
        fun of(value: JsonElement): Passage? {
            val handle = value["handle"]?.string?.takeIf { it.isNotEmpty() } ?: return null
            // A JSON null provenance counts as none.
            val provenance = value["provenance"]?.takeIf { !it.isNull }
            // Source may be a plain string or an object carrying source or sourceType. Provenance
            // is the last fallback.
            return Passage(
                handle = handle,
                text = value["text"]?.string,
                source = value["source"]?.string
                    ?: value["source"]?.get("source")?.string
                    ?: value["source"]?.get("sourceType")?.string
                    ?: provenance?.get("source")?.string,
                provenance = provenance,
                pinTitle = value["title"]?.string,
                available = value["available"]?.bool,
                reason = value["reason"]?.string,
            )
        }
    }
}
