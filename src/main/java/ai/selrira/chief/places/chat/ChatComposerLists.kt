/*
 * Adds light list editing to the chat composer's text field. lines splits the text and decides
 * which lines carry a list marker, skipping fenced code, indented text, quotes and horizontal
 * rules; the other functions build on it. typed continues or ends a list on Enter, format marks
 * the selected lines and uses moved to carry the selection over the new prefixes, and visual draws
 * bullets and hanging indents without shifting offsets.
 */
package ai.selrira.chief.places.chat

import ai.selrira.chief.contract.post
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.ParagraphStyle
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.OffsetMapping
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.text.input.TransformedText
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.text.style.TextIndent
import androidx.compose.ui.unit.em

object ChatComposerLists {
    /**
     * A line as offsets into the text, with end stopping before the line break; protected lines
     * never get a marker.
     */
    class Line(
        val start: Int,
        val end: Int,
        val marker: String?,
        val protected: Boolean,
    ) {
        override fun equals(other: Any?): Boolean = this === other || (other is Line &&
            start == other.start && end == other.end && marker == other.marker && protected == other.protected)

        override fun hashCode(): Int =
            ((((start.hashCode() * 31 + end.hashCode()) * 31) + (marker?.hashCode() ?: 0)) * 31) +
                protected.hashCode()

        override fun toString(): String =
            "Line(start=$start, end=$end, marker=$marker, protected=$protected)"
    }

    /**
     * Replaces before characters at start with after; moved expects these in ascending start
     * order.
     */
    class PrefixEdit(val start: Int, val before: Int, val after: String) {
        override fun equals(other: Any?): Boolean = this === other || (other is PrefixEdit &&
            start == other.start && before == other.before && after == other.after)

        override fun hashCode(): Int = ((start.hashCode() * 31 + before.hashCode()) * 31) + after.hashCode()

        override fun toString(): String =
            "PrefixEdit(start=$start, before=$before, after=$after)"
    }

    /**
     * A bullet, or one to nine digits and a dot, then a space.
     */
    private val prefix = Regex("^(?:[-*]|[0-9]{1,9}\\.) ")

    private val rule = Regex("^(?:\\*(?:[ \\t]*\\*){2,}|-(?:[ \\t]*-){2,})[ \\t]*$")

    /**
     * Continues a list only when the change from before to after is exactly one newline typed over
     * the selection, inside one item and past its marker; any other change, or an active
     * composition, returns after unchanged.
     */
    fun typed(before: TextFieldValue, after: TextFieldValue): TextFieldValue {
        val start = before.selection.min
        val end = before.selection.max
        if (before.composition != null || after.composition != null) return after
        if (after.selection != TextRange(start + 1)) return after
        if (before.text.length + 1 - (end - start) != after.text.length) return after
        if (after.text.getOrNull(start) != '\n') return after
        if (!after.text.regionMatches(0, before.text, 0, start)) return after
        if (!after.text.regionMatches(start + 1, before.text, end, before.text.length - end)) return after
        val line = lines(before.text).firstOrNull { it.start <= start && end <= it.end } ?: return after
        var marker = line.marker ?: return after
        if (start < line.start + marker.length) return after
        val body = before.text.substring(line.start + marker.length, line.end)
        // Enter on an empty item ends the list: "- a\n- " with the cursor at 6 becomes "- a\n\n"
        // with the cursor at 5.
        if (body.isBlank()) {
            val replaced = before.text.replaceRange(line.start, line.end, "\n").toString()
            return TextFieldValue(replaced, TextRange(line.start + 1))
        }
        // "3. " becomes "4. "; 999999999 stops here, since ten digits would no longer match the
        // prefix pattern.
        if (marker.endsWith(". ")) {
            val next = marker.dropLast(2).toIntOrNull()?.let { if (it < 999_999_999) it + 1 else null }
                ?: return after
            marker = "$next. "
        }
        if (after.text.length + marker.length > 60000) return after
        return TextFieldValue(
            text = after.text.replaceRange(start + 1, start + 1, marker).toString(),
            selection = TextRange(start + 1 + marker.length),
        )
    }

    /**
     * Marks every unprotected line the selection touches, replacing any marker it has: numbered
     * from 1 among those lines when ordered, otherwise "- " unless it is already "* ".
     */
    fun format(value: TextFieldValue, ordered: Boolean): TextFieldValue {
        if (value.composition != null) return value
        val selection = value.selection
        // A range ending exactly at a line start leaves that line out, and a range skips empty
        // lines while a bare cursor may mark its own.
        val last = if (selection.collapsed) selection.max else selection.max - 1
        val edits = lines(value.text)
            .filter {
                it.protected.not() &&
                    it.end >= selection.min &&
                    it.start <= last &&
                    (selection.collapsed || it.start < it.end)
            }
            .mapIndexed { index, line ->
                val replacement =
                    if (ordered) "${index + 1}. "
                        else if (line.marker == "* ") "* " else "- "
                PrefixEdit(line.start, line.marker?.length ?: 0, replacement)
            }
        val text = StringBuilder(value.text).apply {
            // Applied last to first so each start still points into unshifted text.
            edits.asReversed().forEach { replace(it.start, it.start + it.before, it.after) }
        }
        if (text.length > 60000) return value
        // "a\nb" fully selected and ordered becomes "1. a\n2. b", with the selection moving from
        // 0..3 to 3..9.
        return TextFieldValue(
            text = text.toString(),
            selection = TextRange(
                moved(selection.start, edits),
                moved(selection.end, edits),
            ),
        )
    }

    /**
     * Shows "- " and "* " markers as '•' unless the selection touches them, so the real characters
     * appear while being edited, and gives marked lines a hanging indent.
     */
    fun visual(value: TextFieldValue): VisualTransformation = VisualTransformation { source ->
        if (value.composition != null) return@VisualTransformation TransformedText(source, OffsetMapping.Identity)
        val visible = StringBuilder(source.text)
        val document = lines(source.text)
        document.forEach { line ->
            val marker = line.marker ?: return@forEach
            val edited =
                if (value.selection.collapsed) {
                    value.selection.start in line.start until line.start + marker.length
                } else {
                    value.selection.min < line.start + marker.length && value.selection.max > line.start
                }
            if (edited) return@forEach
            if (marker == "- " || marker == "* ") {
                visible[line.start] = '•'
            }
        }
        val text = AnnotatedString.Builder(visible.toString()).apply {
            document.forEach { line ->
                val marker = line.marker ?: return@forEach
                // Half an em per marker character: 1em for "- ", 2em for "12. ".
                val indent = TextIndent(restLine = (marker.length * 0.5f).em)
                addStyle(
                    ParagraphStyle(
                        textIndent = indent
                    ),
                    line.start,
                    line.end,
                )
            }
        }.toAnnotatedString()
        // Only single characters are swapped, so identity offsets stay valid.
        post(text.length == source.length) { "the list ornaments preserve offsets" }
        TransformedText(text, OffsetMapping.Identity)
    }

    /**
     * Splits on "\r\n", "\r" or "\n"; empty text still gives one Line(0, 0, null, false), and a
     * trailing break adds an empty last line.
     */
    fun lines(text: String): List<Line> {
        val result = mutableListOf<Line>()
        var start = 0
        // The open fenced code block, as its fence character and run length.
        var fence: Pair<Char, Int>? = null
        var orderedAbove = false
        var lastLineBlank = true
        while (start <= text.length) {
            val end = text.indexOfAny(charArrayOf('\r', '\n'), start).takeIf { it >= 0 } ?: text.length
            val line = text.substring(start, end)
            val body = line.dropWhile { it == ' ' }
            val indent = line.length - body.length
            val character = body.firstOrNull()
            val fenceCharacter = character == '`' || character == '~'
            val fenceCount = if (fenceCharacter) body.takeWhile { it == character }.length else 0
            val open = fence
            // A fence opens on three or more backticks or tildes and closes on an equal or longer
            // run of the same character with only blanks after it.
            fence =
                if (open != null) {
                    if (indent <= 3 && character == open.first &&
                        fenceCount >= open.second &&
                        body.drop(fenceCount).isBlank()
                    ) null else open
                } else if (indent <= 3 && character != null && fenceCount >= 3) {
                    character to fenceCount
                } else {
                    null
                }
            // Fence lines themselves, any leading space or tab, quotes and horizontal rules are
            // all protected.
            val protected =
                open != null ||
                    fence != null ||
                    (indent <= 3 && character == '>') ||
                    indent > 0 ||
                    line.startsWith('\t') ||
                    rule.matches(line)
            var marker = if (protected) null else prefix.find(line)?.value
            // Other numbers start a list only after a blank line or under a numbered line: "a\n2.
            // x" gets no marker, while "1. a\n5. b" keeps both.
            if (marker?.endsWith(". ") == true && !orderedAbove && !lastLineBlank && marker != "1. ") {
                marker = null
            }
            orderedAbove = marker?.endsWith(". ") == true
            // A line that closes a fence counts as blank.
            lastLineBlank = line.isBlank() || (open != null && fence == null)
            result += Line(start, end, marker, protected)
            if (end == text.length) break
            start = end + if (text[end] == '\r' && text.getOrNull(end + 1) == '\n') 2 else 1
        }
        post(result.last().end == text.length) { "all of the source is classified" }
        return result
    }

    /**
     * Offsets at or after a replaced span shift by its length change; one inside it lands just
     * after the new marker.
     */
    fun moved(cursor: Int, edits: List<PrefixEdit>): Int {
        var delta = 0
        edits.forEach { edit ->
            val deletedEnd = edit.start + edit.before
            if (cursor >= deletedEnd) {
                delta += edit.after.length - edit.before
            } else if (cursor >= edit.start) {
                return edit.start + delta + edit.after.length
            }
        }
        return cursor + delta
    }
}
