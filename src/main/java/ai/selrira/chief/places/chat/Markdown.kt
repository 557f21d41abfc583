/*
 * Splits message text into markdown blocks and turns inline markup into a styled AnnotatedString.
 * `blocks` walks the lines once with a shared index that the fence, quote and table loops also
 * advance. Plain lines collect in a pending paragraph that is flushed whenever another block
 * begins or the text ends. `inline` walks the characters and tries patterns anchored at the
 * current offset in a fixed priority, recursing into bold and italic content; `bareLength` trims a
 * bare URL's tail. `selection` combines both into one text for copying.
 */
package ai.selrira.chief.places.chat

import ai.selrira.chief.contract.post
import ai.selrira.chief.contract.pre
import ai.selrira.chief.theme.ChiefType
import ai.selrira.chief.theme.Palette
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.LinkAnnotation
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextLinkStyles
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.withLink
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.sp
import java.util.regex.Matcher
import java.util.regex.Pattern

/**
 * Minimal markdown: splitting a text into blocks and styling inline markup.
 */
internal object Markdown {

    /**
     * One to six hashes must be followed by a space, so "#tag" or "#######" stay paragraph text.
     */
    val HEADING = Regex("^#{1,6} ")
    /**
     * A marker is `-`, `*`, `+` or up to nine digits ending in `.` or `)`, and it always needs a
     * following space.
     */
    val BULLET = Regex("^([-*+]|[0-9]{1,9}[.)]) ")
    /**
     * An optional pipe and an optional alignment colon, then at least two dashes; nothing after
     * the dashes is checked.
     */
    val TABLE_RULE = Regex("^\\s*\\|?\\s*:?-{2,}")
    /**
     * Only http(s) and mailto targets count, and the target cannot contain spaces or `)`.
     */
    val LINK: Pattern = Pattern.compile("\\[([^\\]]+)]\\(((?:https?://|mailto:)[^)\\s]+)\\)")
    val ANGLE_LINK: Pattern = Pattern.compile("<((?:https?://|mailto:)[^\\s<>]+)>")
    /**
     * The host must start with a letter or digit; the match stops at whitespace, angle brackets or
     * a backslash, and `bareLength` trims its tail afterwards.
     */
    val BARE_LINK: Pattern = Pattern.compile("https?://[A-Za-z0-9][^\\s<>\\\\]*")
    val BOLD_STARS: Pattern = Pattern.compile("\\*\\*(.+?)\\*\\*")
    val BOLD_UNDERSCORES: Pattern = Pattern.compile("__(.+?)__")
    val CODE: Pattern = Pattern.compile("`([^`]+)`")
    /**
     * The content cannot start with a space, so "a * b * c" stays plain.
     */
    val ITALIC_STAR: Pattern = Pattern.compile("\\*([^*\\s][^*]*?)\\*")
    /**
     * A closing underscore followed by a letter or digit does not end the span.
     */
    val ITALIC_UNDERSCORE: Pattern = Pattern.compile("_([^_\\s][^_]*?)_(?![A-Za-z0-9])")

    fun blocks(text: String): List<MarkdownBlock> {
        // Normalizing CRLF first keeps a stray "\r" out of every line and off fence or heading
        // checks.
        val lines = text.replace("\r\n", "\n").split("\n")
        val out = mutableListOf<MarkdownBlock>()
        val paragraph = mutableListOf<String>()

        // Emits the pending lines as one paragraph joined by newlines and empties the buffer; it
        // does nothing on an empty buffer.
        fun flush() {
            if (paragraph.isNotEmpty()) out += MarkdownBlock.Paragraph(paragraph.joinToString("\n"))
            paragraph.clear()
        }

        // `ordinal` and `lastMarker` carry numbering across lines for top-level ordered items.
        var ordinal = 0
        var lastMarker: Char? = null
        var i = 0
        while (i < lines.size) {
            val line = lines[i]
            val trimmed = line.trimStart()
            val ordered = BULLET.find(trimmed)
            // Any non-blank, non-bullet line ends an ordered run, but blank lines between items
            // keep it going.
            if (trimmed.isNotEmpty() && ordered == null) lastMarker = null
            when {
                // Text after the opening fence, such as a language name, is dropped; an unclosed
                // fence swallows the rest of the text.
                trimmed.startsWith("```") -> {
                    flush()
                    val code = mutableListOf<String>()
                    // The inner loop stops on the closing fence, and the shared increment at the
                    // loop's end then skips that fence line.
                    i += 1
                    while (i < lines.size && !lines[i].trimStart().startsWith("```")) {
                        code += lines[i]
                        i += 1
                    }
                    out += MarkdownBlock.Code(code.joinToString("\n"))
                }
                trimmed.isEmpty() -> flush()
                HEADING.containsMatchIn(trimmed) -> {
                    flush()
                    // HEADING already guarantees one to six hashes and a space, so "### Title"
                    // gives level 3 and text "Title".
                    val level = trimmed.takeWhile { it == '#' }
                    out += MarkdownBlock.Heading(level.length, trimmed.drop(level.length).trim())
                }
                ordered != null -> {
                    flush()
                    val head = trimmed.substringBefore(' ')
                    // Each two characters of indentation is one level, so "    - x" is depth 2 and
                    // a single tab counts as one character.
                    val depth = (line.length - trimmed.length) / 2
                    // Dropping the delimiter turns "12." into 12; for "-" it leaves an empty
                    // string and gives null, marking an unordered item.
                    val number = head.dropLast(1).toIntOrNull()
                    val marker = if (number == null) {
                        // An unordered item also breaks the ordered run.
                        lastMarker = null
                        "•"
                    } else if (depth == 0) {
                        // A run with the same delimiter keeps counting; a new run starts at its own number.
                        ordinal = if (head.last() == lastMarker) ordinal + 1 else number
                        lastMarker = head.last()
                        "$ordinal."
                    } else {
                        // Nested numbered items show their own number and leave the top-level run
                        // untouched.
                        head
                    }
                    out += MarkdownBlock.Bullet(marker, trimmed.substringAfter(' '), depth)
                }
                trimmed.startsWith(">") -> {
                    flush()
                    val quoted = mutableListOf<String>()
                    while (i < lines.size && lines[i].trimStart().startsWith(">")) {
                        // Only one `>` and one following space are stripped, so a nested `>` stays
                        // in the quote text.
                        quoted += lines[i].trimStart().removePrefix(">").removePrefix(" ")
                        i += 1
                    }
                    // Steps back because the loop's final increment would otherwise skip the first
                    // line after the quote.
                    i -= 1
                    out += MarkdownBlock.Quote(quoted.joinToString("\n"))
                }
                // A row starting with `|` is a table only when a rule line follows it.
                trimmed.startsWith("|") && i + 1 < lines.size && TABLE_RULE.containsMatchIn(lines[i + 1]) -> {
                    flush()
                    val rows = mutableListOf<List<String>>()
                    rows += cells(trimmed)
                    // Skips the header row and the rule line; the rule line is not stored as a
                    // row.
                    i += 2
                    while (i < lines.size && lines[i].trimStart().startsWith("|")) {
                        rows += cells(lines[i].trim())
                        i += 1
                    }
                    // Same step back as for quotes, so the first non-table line is read normally.
                    i -= 1
                    out += MarkdownBlock.Table(rows)
                }
                else -> paragraph += line
            }
            i += 1
        }
        flush()
        return out
    }

    /**
     * "| a | b |" gives ["a", "b"]; an empty cell becomes an empty string.
     */
    fun cells(row: String): List<String> = row.trim().removePrefix("|").removeSuffix("|").split("|").map { it.trim() }

    /**
     * The length of a bare link once trailing punctuation, emphasis characters and closing
     * brackets without an opener are trimmed off its end.
     */
    fun bareLength(text: String): Int {
        // indexOf gives -1 when "://" is absent, making this 3 and failing the precondition;
        // otherwise it points one past the first character after the scheme, which is never
        // trimmed.
        val scheme = text.indexOf("://") + 4
        pre(scheme in 4..text.length) { "a scheme and at least one character" }
        var end = text.length
        while (end > scheme) {
            val c = text[end - 1]
            // A closing bracket with more closers than openers belongs to the surrounding prose.
            val strandedBracket = when (c) {
                ')' -> text.substring(0, end).count { it == ')' } > text.substring(0, end).count { it == '(' }
                ']' -> text.substring(0, end).count { it == ']' } > text.substring(0, end).count { it == '[' }
                else -> false
            }
            if (c in ".,;:!?'\"*_~" || strandedBracket) end-- else break
        }
        post(scheme <= end && end <= text.length) { "the link keeps its scheme and is inside the URL" }
        return end
    }

    /**
     * Styles inline markup: escapes, links, code spans, bold and italics.
     */
    fun inline(text: String, colors: Palette): AnnotatedString {
        val out = AnnotatedString.Builder()
        // One matcher per pattern, reused at every offset.
        val markdown = LINK.matcher(text)
        val angle = ANGLE_LINK.matcher(text)
        val bare = BARE_LINK.matcher(text)
        val bold = BOLD_STARS.matcher(text)
        val bolder = BOLD_UNDERSCORES.matcher(text)
        val code = CODE.matcher(text)
        val italic = ITALIC_STAR.matcher(text)
        val italics = ITALIC_UNDERSCORE.matcher(text)
        var i = 0
        while (i < text.length) {
            val c = text[i]
            // A backslash before one of these characters emits the character literally and skips
            // any markup it would start.
            if (c == '\\' && i + 1 < text.length && text[i + 1] in """\`*_[]<>~""") {
                out.append(text[i + 1])
                i += 2
                continue
            }
            // Bare links and italics only start at a word boundary.
            val lineStart = i == 0 || !text[i - 1].isLetterOrDigit()
            // A markdown link wins; angle and bare links are only tried when nothing earlier
            // matched.
            val autolink = firstAt(text, i, markdown)
            val enclosed = if (autolink == null) firstAt(text, i, angle) else null
            val naked = if (autolink == null && enclosed == null && lineStart && firstAt(text, i, bare) != null) {
                // `group()` must be read here, before any later `firstAt` call resets this
                // matcher; the end offset is the trimmed length counted from `i`.
                i + bareLength(bare.group())
            } else {
                null
            }
            val end = when {
                autolink != null -> {
                    linkTo(out, colors, autolink.group(2), autolink.group(1))
                    autolink.end()
                }
                enclosed != null -> {
                    // The shown text of a mailto link drops its scheme, leaving only the address.
                    linkTo(out, colors, enclosed.group(1), enclosed.group(1).removePrefix("mailto:"))
                    enclosed.end()
                }
                naked != null -> {
                    val url = text.substring(i, naked)
                    linkTo(out, colors, url, url)
                    naked
                }
                // Code spans win over emphasis; bold over italics.
                else -> {
                    val span = if (naked == null) firstAt(text, i, code) else null
                    // Double stars are tried before double underscores because `firstAt` returns
                    // the first matcher that matches.
                    val pair = if (span == null && naked == null) firstAt(text, i, bold, bolder) else null
                    // Unlike bold, italics also need the word boundary, so a `_` or `*` inside a
                    // word stays literal.
                    val lift = if (span == null && pair == null && naked == null && lineStart) firstAt(text, i, italic, italics) else null
                    when {
                        span != null -> {
                            out.withStyle(
                                SpanStyle(
                                    fontFamily = ChiefType.mono.text.fontFamily,
                                    fontSize = 14.sp,
                                    background = colors.subtle,
                                ),
                            ) { append(span.group(1)) }
                            span.end()
                        }
                        pair != null -> {
                            // The content is styled again recursively, so links, code and italics
                            // inside bold keep their own styling.
                            out.withStyle(SpanStyle(fontWeight = FontWeight.SemiBold)) { append(inline(pair.group(1), colors)) }
                            pair.end()
                        }
                        lift != null -> {
                            out.withStyle(SpanStyle(fontStyle = FontStyle.Italic)) { append(inline(lift.group(1), colors)) }
                            lift.end()
                        }
                        else -> {
                            // No markup starts here, so exactly one character is copied and the
                            // loop moves on by one.
                            out.append(c)
                            i + 1
                        }
                    }
                }
            }
            // Every step must advance, or the loop would spin on one character.
            post(end > i) { "every step reads at least one character" }
            i = end
        }
        return out.toAnnotatedString()
    }

    /**
     * Resetting the region clears each matcher's previous state; argument order sets the priority,
     * and the returned matcher's groups stay valid only until its next use.
     */
    private fun firstAt(text: String, i: Int, vararg matchers: java.util.regex.Matcher): java.util.regex.Matcher? {
        for (m in matchers) {
            // `lookingAt` anchors the match at offset `i`.
            if (m.region(i, text.length).lookingAt()) return m
        }
        return null
    }

    /**
     * Wraps the phrase in a URL annotation drawn in the accent text color with an underline.
     */
    private fun linkTo(out: AnnotatedString.Builder, colors: Palette, href: String, phrase: String) {
        out.withLink(
            LinkAnnotation.Url(href, TextLinkStyles(SpanStyle(color = colors.accentText, textDecoration = TextDecoration.Underline))),
        ) { append(phrase) }
    }

    /**
     * The styled text of every block, one block per line, for selection. Table rows keep their
     * line breaks and cells are separated by tabs; bullets keep their marker.
     */
    fun selection(text: String, colors: Palette): AnnotatedString = buildAnnotatedString {
        // Blocks are joined by single newlines; code is appended raw, with no inline styling.
        blocks(text).forEachIndexed { index, block ->
            if (index > 0) append('\n')
            when (block) {
                is MarkdownBlock.Code -> append(block.text)
                is MarkdownBlock.Table -> block.rows.forEachIndexed { rowIndex, cells ->
                    if (rowIndex > 0) append('\n')
                    cells.forEachIndexed { cellIndex, cell ->
                        if (cellIndex > 0) append('\t')
                        append(inline(cell, colors))
                    }
                }
                else -> {
                    // The depth of a bullet is not rendered here; only its marker and a space
                    // precede the text.
                    if (block is MarkdownBlock.Bullet) append(block.marker + " ")
                    append(styledWords(block, colors).single())
                }
            }
        }
    }
}
