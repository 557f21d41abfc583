package ai.selrira.chief.places.chat

import ai.selrira.chief.contract.pre
import ai.selrira.chief.theme.Chief
import ai.selrira.chief.theme.ChiefType
import ai.selrira.chief.theme.Palette
import ai.selrira.chief.theme.Tokens
import ai.selrira.chief.theme.TypeStyle
import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.unit.dp

/** The styled words a block carries, in the order `ChatMarkdown` draws them; a table's cells come row by row. */
internal fun styledWords(block: MarkdownBlock, palette: Palette): List<AnnotatedString> = when (block) {
    is MarkdownBlock.Paragraph -> listOf(Markdown.inline(block.text, palette))
    is MarkdownBlock.Heading   -> listOf(Markdown.inline(block.text, palette))
    is MarkdownBlock.Bullet    -> listOf(Markdown.inline(block.text, palette))
    is MarkdownBlock.Quote     -> listOf(Markdown.inline(block.text, palette))
    is MarkdownBlock.Code      -> emptyList()   // raw text: no bold, no inline colour
    is MarkdownBlock.Table     -> block.rows.flatten().map { Markdown.inline(it, palette) }
}

/** Renders an assistant message as markdown, one layout per parsed block, all under one `ChatSelectableWords`.
 *
 *  Paragraphs and bullets use the given style; headings of level 1 and 2 use the heading face at 19, deeper ones
 *  the subheading. A quote is ruled off on its left and set in the quote face; a code fence sits on a `subtle`
 *  rounded background and scrolls horizontally without wrapping; a table scrolls horizontally, with a bold first
 *  row and fixed-width cells.                                                                                    */
@Composable
fun ChatMarkdown(text: String, style: TypeStyle = ChiefType.voice, modifier: Modifier = Modifier) {
    // A type style without a positive size is refused.
    pre(style.size > 0f) { "a type style" }

    // The colours are a remember key below, so a palette change re-styles every block without
    // re-parsing.
    val c = Chief.colors
    // Parse only when the source changes.
    val blocks = remember(text) { Markdown.blocks(text) }

    ChatSelectableWords {
        Column(modifier, verticalArrangement = Arrangement.spacedBy(Tokens.Space.s3)) {
            for (block in blocks) {
                // Re-style when the block or the palette changes.
                val words = remember(block, c) { styledWords(block, c) }
                // Every block but Code and Table gets exactly one styled entry from styledWords,
                // so words[0] is always present in these branches.
                when (block) {
                    is MarkdownBlock.Paragraph -> Text(text = words[0], color = c.text, style = style.text)
                    is MarkdownBlock.Heading -> Text(
                        text  = words[0],
                        color = c.text,
                        style = if (block.level <= 2) ChiefType.heading.at(19f).text else ChiefType.subheading.text,
                    )
                    is MarkdownBlock.Bullet -> Row(
                        Modifier.padding(start = (16 * block.depth).dp),
                        verticalAlignment = Alignment.Top,
                    ) {
                        // A dot marker takes a narrower column than a numbered one.
                        Text(
                            text  = block.marker,
                            color = c.textSecondary,
                            style = style.text,
                            modifier = Modifier.width(if (block.marker == "•") 18.dp else 28.dp),
                        )
                        Text(text = words[0], color = c.text, style = style.text)
                    }
                    is MarkdownBlock.Quote -> Row(Modifier.height(IntrinsicSize.Min)) {
                        // The rule fills the height the Row gets from IntrinsicSize.Min, which is
                        // the quote text's height, so the bar runs exactly as long as the quote.
                        Box(Modifier.width(2.dp).fillMaxHeight().background(c.lineStrong))
                        Text(
                            text  = words[0],
                            color = c.textSecondary,
                            style = ChiefType.quote.text,
                            modifier = Modifier.padding(start = Tokens.Space.s3),
                        )
                    }
                    is MarkdownBlock.Code -> Box(
                        Modifier.fillMaxWidth()
                            .background(c.subtle, RoundedCornerShape(Tokens.Radius.md))
                            .horizontalScroll(rememberScrollState())
                            .padding(Tokens.Space.s3),
                    ) {
                        // Code blocks get no styled words, so the raw block text is drawn here;
                        // reading words[0] would fail on the empty list.
                        Text(text = block.text, color = c.text, style = ChiefType.mono.text, softWrap = false)
                    }
                    is MarkdownBlock.Table -> Box(
                        Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()),
                    ) {
                        // The background sits inside the horizontal scroll, so it spans the whole
                        // table's width rather than only the visible part.
                        Column(
                            Modifier
                                .background(c.subtle, RoundedCornerShape(Tokens.Radius.md))
                                .padding(Tokens.Space.s3),
                        ) {
                            // n walks the list from styledWords, which flattens the cells row by
                            // row; these loops must visit the cells in that same order, or each
                            // cell shows another cell's words. In a table of 2 rows by 3 cells,
                            // row 1's first cell is words[3].
                            var n = 0
                            // r tells the header row (index 0) apart from the body rows.
                            for ((r, row) in block.rows.withIndex()) {
                                Row(horizontalArrangement = Arrangement.spacedBy(Tokens.Space.s4)) {
                                    // A row may have fewer or more cells than the header; n still
                                    // lines up because flatten keeps every cell of every row.
                                    for (cell in row) {
                                        Text(
                                            text  = words[n++],
                                            // The first row is the header.
                                            style = if (r == 0) ChiefType.uiStrong.at(14f).text else ChiefType.small.text,
                                            color = c.text,
                                            // A fixed cell width keeps the columns aligned.
                                            modifier = Modifier.width(140.dp),
                                        )
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}
