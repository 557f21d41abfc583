package ai.selrira.chief.client.places

import ai.selrira.chief.client.get
import ai.selrira.chief.client.array
import ai.selrira.chief.client.string
import ai.selrira.chief.contract.pre
import kotlinx.serialization.json.JsonElement

/**
 * The sources of one held note, announced once.
 *
 * Bounded by the wire: a label must be nonempty, a source's label too, and the
 * set holds at most fifty, enforced before the screen reads.
 */
class LineSources(
    /** The note's own claim, stated back. */
    val label: String,
    /** The path to the rest, past the set; null when the set is all there is. */
    val more: String?,
    /** The set, newest first. */
    val list: List<LineSource>,
) {
    init {
        // A directly built set meets the reader's bounds too; fifty-one sources fail here.
        pre(label.isNotBlank() && list.size <= 50) {
            "a label, and at most the bound of sources"
        }
    }

    /** The newest of the set — what a held note without its own name is about. */
    val newest: LineSource? get() = list.firstOrNull()

    companion object {
        /** The handle wire shape: `a/` or `o/` and a 36-character id. */
        private val HANDLE = Regex("^[ao]/[0-9a-fA-F-]{36}$")

        /**
         * Read the wire's sources from the chat relay's announcement, or null.
         *
         * Only wire shapes a door was built for become handles or deep links;
         * the app keeps the disclosure and no dead link.
         */
        fun of(out: JsonElement?): LineSources? {
            // Blank, or over 600 characters, counts as absent for every field read.
            fun str(value: JsonElement?): String? =
                value.string?.takeIf { it.isNotBlank() && it.length <= 600 }
            // Without the note's own label the whole announcement reads as null.
            val descriptor = str(get(out, "source")) ?: return null
            // At most fifty rows are examined; unreadable ones drop, so the list may hold fewer.
            val list = (get(out, "sources").array ?: emptyList()).take(50).mapNotNull { element ->
                val label = str(get(element, "label")) ?: return@mapNotNull null
                LineSource(
                    kind = str(get(element, "kind")) ?: "memory",
                    label = label,
                    handle = str(get(element, "handle"))
                        ?.takeIf { HANDLE.matches(it) },
                    app = str(get(element, "app"))?.takeIf { it.startsWith("chief://") },
                )
            }
            return LineSources(label = descriptor, more = str(get(out, "sourcesMore")), list = list)
        }
    }
}
