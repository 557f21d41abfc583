/*
 * Turns a server JSON answer into an AboutYou and rejects anything malformed or self-contradictory
 * by throwing the error built by fail(). Card lines are parsed and checked first, then the waiting
 * text and the seen bookmark, and finally the change lists, which are checked against the ids on
 * the current card. fitsLine is a separate rule for a single line of text and is not applied by
 * of.
 */
package ai.selrira.chief.client.places

import ai.selrira.chief.client.ChiefError
import ai.selrira.chief.client.array
import ai.selrira.chief.client.bool
import ai.selrira.chief.client.get
import ai.selrira.chief.client.int
import ai.selrira.chief.client.isNull
import ai.selrira.chief.client.obj
import ai.selrira.chief.client.string

import kotlinx.serialization.json.JsonElement

// Chief's current view of the user: either a card or a waiting question,
// an optional seen bookmark, and the change set since the user last looked.
class AboutYou(
    val card: Card?,
    val waiting: String?,
    val seenAt: String?,
    val changes: CardChanges,
    val ownLines: Int,
    val maxLines: Int,
) {
    /**
     * Within of, version is at least 1 and no two lines share a lineId.
     */
    class Card(
        val version: Int,
        val writtenAt: String,
        val lines: List<CardLine>,
    )
    companion object {
        // A card line is one plain line: not blank, no surrounding
        // whitespace, at most 200 code points, no control characters.
        fun fitsLine(text: String): Boolean {
            // Comparing with trim() rejects leading or trailing whitespace, so " hi" fails.
            if (text.isBlank() || text != text.trim()) return false
            // Counts code points, not chars, so a character made of a surrogate pair counts once
            // toward the 200.
            if (text.codePointCount(0, text.length) > 200) return false
            // Any char below space, such as a tab or newline, is rejected, and so is DEL.
            return text.all { it >= ' ' && it.code != 0x7f }
        }

        fun of(answer: JsonElement): AboutYou {
            // Returns rather than throws, so callers can write `throw fail()` on the right of an
            // elvis.
            fun fail(): Throwable = ChiefError.unreadable("About you")
            // The camelCase key is tried first, and the snake_case key is used only when that
            // yields null.
            fun pick(element: JsonElement?, camel: String, snake: String): JsonElement? =
                element[camel] ?: element[snake]
            // Gives null for blank text or text over 8000 chars, and each caller decides whether
            // that is fatal.
            fun text(element: JsonElement?): String? =
                element.string?.takeIf { it.isNotBlank() && it.length <= 8000 }
            // A value that is not an array, or an array of more than 200 items, throws, so a
            // missing list is an error rather than an empty one.
            fun items(element: JsonElement?): List<JsonElement> =
                element.array?.takeIf { it.size <= 200 } ?: throw fail()
            fun identity(element: JsonElement?): String =
                element.string?.takeIf(ProjectKeys::isUuid) ?: throw fail()

            answer.obj ?: throw fail()
            val cardElement = answer["card"]?.takeUnless { it.isNull }
            // A date is kept only if it is non-empty and is cut to its first 10 characters.
            val card = cardElement?.let { element ->
                items(element["lines"]).map { item ->
                    CardLine(
                        lineId = identity(pick(item, "lineId", "line_id")),
                        text = text(item["text"]) ?: throw fail(),
                        yours = item["yours"].bool == true,
                        date = item["date"].string?.takeIf { it.isNotEmpty() }?.take(10),
                        sources = LineSources.of(item),
                    )
                }.also { lines ->
                    if (lines.map(CardLine::lineId).toSet().size != lines.size) throw fail()
                }.let { lines ->
                    Card(
                        version = element["version"].int?.takeIf { it >= 1 } ?: throw fail(),
                        writtenAt = pick(element, "writtenAt", "written_at").string
                            ?.takeIf { it.length <= 64 } ?: throw fail(),
                        lines = lines,
                    )
                }
            }
            // A waiting value that is present but blank fails; it is not treated as absent.
            val waiting = answer["waiting"]?.takeUnless { it.isNull }
                ?.let { text(it) ?: throw fail() }
            // Exactly one of card and waiting must be set; having both or neither fails.
            if ((card == null) == (waiting == null)) {
                throw fail()
            }
            // Only its version is checked (at least 1), and only seenAt is kept.
            val seen = answer["seen"]?.takeUnless { it.isNull }?.also { item ->
                item["version"].int?.takeIf { it >= 1 } ?: throw fail()
            }

            val changesElement = answer["changes"]
            val firstLook = pick(changesElement, "firstLook", "first_look")
                .bool ?: throw fail()
            // With no card this set is empty, so any added or reworded id then fails.
            val currentLineIds = card?.lines?.map(CardLine::lineId)?.toSet().orEmpty()
            val added = items(changesElement["added"]).map(::identity)
            val reworded = items(changesElement["reworded"]).map { item ->
                identity(pick(item, "lineId", "line_id")) to (text(item["was"]) ?: throw fail())
            }
            val dropped = items(changesElement["dropped"]).map { item ->
                DroppedLine(
                    identity(pick(item, "lineId", "line_id")),
                    text(item["text"]) ?: throw fail(),
                )
            }
            // A line id may appear only once across all three lists together.
            val changedIds = added + reworded.map(Pair<String, String>::first) + dropped.map(DroppedLine::lineId)
            if (changedIds.toSet().size != changedIds.size ||
                !(added + reworded.map(Pair<String, String>::first)).all(currentLineIds::contains) ||
                dropped.any { it.lineId in currentLineIds }
            ) throw fail()
            // A first look needs a card whose every line is listed as added, for example 3 ids for
            // a 3-line card, with nothing reworded or dropped.
            if (firstLook && (card == null || added.size != currentLineIds.size ||
                    reworded.isNotEmpty() || dropped.isNotEmpty())) throw fail()
            // ownLines may be 0 and maxLines must be at least 1, but neither is compared with the
            // other or with the card.
            val ownLines = pick(answer, "ownLines", "own_lines")
                .int?.takeIf { it >= 0 } ?: throw fail()
            val maxLines = pick(answer, "maxLines", "max_lines")
                .int?.takeIf { it >= 1 } ?: throw fail()
            return AboutYou(
                card = card,
                waiting = waiting,
                seenAt = pick(seen, "seenAt", "seen_at").string,
                changes = CardChanges(
                    firstLook = firstLook,
                    added = added.toSet(),
                    reworded = reworded.toMap(),
                    dropped = dropped,
                ),
                ownLines = ownLines,
                maxLines = maxLines,
            )
        }
    }
}
