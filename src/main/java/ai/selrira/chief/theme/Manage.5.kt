package ai.selrira.chief.theme

import ai.selrira.chief.contract.Drawing
import ai.selrira.chief.contract.pre
import ai.selrira.chief.guard.SubcomposeLayout
import ai.selrira.chief.guard.clickable
import ai.selrira.chief.guard.combinedClickable
import ai.selrira.chief.guard.semantics
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

val RowSide = 14.dp
val RowIndent = 52.dp

// A list row: optional leading slot, title with an optional secondary line and
// extra lines, and an optional trailing slot. When a trailing slot is given, the
// row is laid out through a SubcomposeLayout that decides whether the trailing
// slot stays beside the text or moves below it, next to the `under` content.
@Composable
fun ManageRow(
    title: String,
    line: String? = null,
    modifier: Modifier = Modifier,
    leading: (@Composable () -> Unit)? = null,
    trailing: (@Composable () -> Unit)? = null,
    titleStyle: TypeStyle = ChiefType.subheading.at(15.5f),
    described: String? = null,
    lines: (@Composable ColumnScope.() -> Unit)? = null,
    under: (@Composable ColumnScope.() -> Unit)? = null,
    flipTitle: Boolean = false,
    leadingAtTop: Boolean = false,
    inset: Dp = 0.dp,
    lineLines: Int = Int.MAX_VALUE,
    titleLines: Int = 2,
    longPress: (() -> Unit)? = null,
    titleLead: (@Composable () -> Unit)? = null,
    titleCut: ((Boolean) -> Unit)? = null,
    open: (() -> Unit)? = null,
) {
    // Rejects an empty title; inset must be non-negative and both line limits at least 1.
    pre(title.isNotEmpty()) { "ManageRow title must not be empty" }
    val inset = Drawing.pre(inset, 0.dp..Dp.Infinity) { "ManageRow inset must not be negative" }
    val lineLines = Drawing.pre(lineLines, 1..Int.MAX_VALUE) { "ManageRow lineLines must be at least 1" }
    val titleLines = Drawing.pre(titleLines, 1..Int.MAX_VALUE) { "ManageRow titleLines must be at least 1" }
    val colors = Chief.colors

    // `wrapped` moves the trailing slot out of the title row and below the text.
    val body = @Composable { wrapped: Boolean ->
        val base = modifier.fillMaxWidth().heightIn(min = if (lineLines == 1) 56.dp else 64.dp)
        // A long-press handler installs combinedClickable even when open is null; a plain tap then
        // does nothing.
        val tap = if (longPress != null) {
            Modifier.combinedClickable(
                role = Role.Button,
                onLongClickLabel = "Actions",
                onLongClick = longPress,
                onClick = { open?.invoke() },
            )
        } else if (open != null) {
            Modifier.clickable(role = Role.Button, onClick = open)
        } else {
            Modifier
        }
        // With inset = 8.dp the start padding is 22.dp, while the end padding stays 14.dp.
        Column(
            modifier = base.then(tap).padding(
                start = RowSide + inset,
                top = Tokens.Space.s3,
                end = RowSide,
                bottom = Tokens.Space.s3,
            ),
            verticalArrangement = Arrangement.spacedBy(Tokens.Space.s2, Alignment.CenterVertically),
        ) {
            Row(
                horizontalArrangement = Arrangement.spacedBy(Tokens.Space.s3),
                verticalAlignment = if (leadingAtTop) Alignment.Top else Alignment.CenterVertically,
            ) {
                leading?.invoke()
                // Merging descendants makes the title and its lines one accessibility node.
                // described, when given, replaces its description.
                Column(
                    modifier = Modifier.weight(1f).semantics(mergeDescendants = true) {
                        if (described != null) {
                            contentDescription = described
                        }
                    },
                    verticalArrangement = Arrangement.spacedBy(2.dp),
                ) {
                    val name = @Composable {
                        ChiefText(
                            title,
                            titleStyle,
                            if (flipTitle) colors.textSecondary else colors.textPrimary,
                            maxLines = titleLines,
                            onCut = titleCut,
                        )
                    }
                    if (titleLead == null) {
                        name()
                    } else {
                        Row(
                            horizontalArrangement = Arrangement.spacedBy(6.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            titleLead()
                            // fill = false lets a long title shrink to leave room for titleLead
                            // without stretching when it is short.
                            Box(Modifier.weight(1f, fill = false)) {
                                name()
                            }
                        }
                    }
                    // An empty secondary line is treated like null and not drawn.
                    if (!line.isNullOrEmpty()) {
                        ChiefText(line, ChiefType.small, colors.textSecondary, maxLines = lineLines)
                    }
                    lines?.invoke(this)
                }
                if (!wrapped && trailing != null) {
                    trailing()
                }
            }
            // Content below the title row is indented by RowIndent only when a leading slot
            // exists.
            val below = Modifier.fillMaxWidth().padding(start = if (leading != null) RowIndent else 0.dp)
            if (wrapped && trailing != null) {
                Row(
                    modifier = below,
                    horizontalArrangement = Arrangement.spacedBy(Tokens.Space.s2),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    trailing()
                    // Beside a wrapped trailing slot, under takes the remaining width.
                    if (under != null) {
                        Column(
                            modifier = Modifier.weight(1f),
                            verticalArrangement = Arrangement.spacedBy(Tokens.Space.s2),
                        ) {
                            under()
                        }
                    }
                }
            } else if (under != null) {
                Column(
                    modifier = below,
                    verticalArrangement = Arrangement.spacedBy(Tokens.Space.s2),
                ) {
                    under()
                }
            }
        }
    }

    // Without a trailing slot there is nothing to move, so the row skips subcomposition.
    if (trailing == null) {
        body(false)
        return
    }

    // Measures the row with the trailing slot beside the text first. Only if that is too wide is a
    // second variant composed with the slot moved below. Slot keys false and true keep the two
    // compositions apart.
    SubcomposeLayout { constraints ->
        trailing.hashCode()
        val single = subcompose(false) { body(false) }.first()
        // With unbounded width nothing can overflow, so the side-by-side layout is always kept.
        val fits = !constraints.hasBoundedWidth ||
            single.maxIntrinsicWidth(constraints.maxHeight) <= constraints.maxWidth
        // The wrapped variant is composed only when the single-row form's max intrinsic width
        // exceeds maxWidth.
        val chosen = if (fits) single else subcompose(true) { body(true) }.first()
        // Whichever variant is chosen is measured with the incoming constraints, and the layout
        // takes its size.
        val placeable = chosen.measure(constraints)
        layout(placeable.width, placeable.height) {
            placeable.place(0, 0)
        }
    }
}
