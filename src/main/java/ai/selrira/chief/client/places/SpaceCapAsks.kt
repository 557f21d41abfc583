/*
 * Reads the server section about what the user's own caps here ask for. `of` returns null for a
 * missing object or when no usable cap remains, so the init's non-empty, each-id-once rule holds
 * for parsed input. Texts are trimmed and cut to fixed lengths. The waiting count and its words
 * are kept only as a pair.
 */
package ai.selrira.chief.client.places

import ai.selrira.chief.client.ChatJson
import ai.selrira.chief.client.get
import ai.selrira.chief.client.array
import ai.selrira.chief.contract.pre
import kotlinx.serialization.json.JsonElement

/**
 * What your own caps here are asked for and waiting on. A missing or
 * empty response from the server reads as no section.
 */
data class SpaceCapAsks(
    val heading: String,
    val caps: List<Cap>,
    val note: String,
    val waiting: Int,
    /** Words about what is waiting, or null. */
    val waitingWords: String?,
) {
    data class Cap(
        val id: String,
        val title: String,
        val line: String,
        val asks: Boolean,
    )

    init {
        pre(
            heading.isNotEmpty() && caps.isNotEmpty() &&
                caps.map { it.id }.toSet().size == caps.size,
        ) { "a heading, and each cap once" }
        pre(waiting >= 0 && (waitingWords == null) == (waiting == 0)) { "words exactly for something waiting" }
    }

    companion object {
        fun of(o: kotlinx.serialization.json.JsonElement?): SpaceCapAsks? {
            o ?: return null
            val seen = HashSet<String>()
            // The limit of 50 applies to raw entries before invalid ones are dropped, so 60
            // entries with 10 bad among the first 50 yield 40 caps.
            val caps = get(o, "caps").array?.take(50)
                ?.mapNotNull { c ->
                    val id = ChatJson.text(get(c, "capId"))?.take(40)?.takeIf { it.isNotBlank() }
                    val title = ChatJson.text(get(c, "title"))?.trim()?.take(200)?.takeIf { it.isNotEmpty() }
                    val line = ChatJson.text(get(c, "line"))?.trim()?.take(600)?.takeIf { it.isNotEmpty() }
                    if (id == null || title == null || line == null) {
                        null
                    } else {
                        // `asks` is true only when the `asks` field has non-blank text.
                        Cap(id, title, line, ChatJson.text(get(c, "asks"))?.isNotBlank() == true)
                    }
                }
                ?.filter { seen.add(it.id) }
                ?.takeIf { it.isNotEmpty() }
                ?: return null
            // A count that is missing or outside 0..10,000 reads as 0.
            val waiting = ChatJson.int(get(o, "waiting"))?.toInt()?.takeIf { it in 0..10_000 } ?: 0
            val words = ChatJson.text(get(o, "waitingWords"))?.trim()?.take(200)
                ?.takeIf { it.isNotEmpty() && waiting > 0 }
            return SpaceCapAsks(
                heading = ChatJson.text(get(o, "heading"))?.trim()?.take(200)?.takeIf { it.isNotEmpty() }
                    ?: "What your caps here ask you",
                caps = caps,
                note = ChatJson.text(get(o, "note"))?.trim()?.take(600) ?: "",
                waiting = if (words == null) 0 else waiting,
                waitingWords = words,
            )
        }
    }
}
