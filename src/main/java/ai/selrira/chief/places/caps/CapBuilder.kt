package ai.selrira.chief.places.caps

import ai.selrira.chief.contract.pre
import ai.selrira.chief.guard.clickable
import ai.selrira.chief.guard.semantics
import ai.selrira.chief.theme.ButtonKind
import ai.selrira.chief.theme.ButtonText
import ai.selrira.chief.theme.Chief
import ai.selrira.chief.theme.ChiefButton
import ai.selrira.chief.theme.ChiefIcon
import ai.selrira.chief.theme.ChiefIconView
import ai.selrira.chief.theme.ChiefText
import ai.selrira.chief.theme.ChiefType
import ai.selrira.chief.theme.Tokens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.LocalContentColor
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.unit.dp

/**
 * A labelled, collapsible block of monospaced text with a copy button.
 */
@Composable
fun CodeBlock(
    label: String,
    text: String,
    initiallyExpanded: Boolean = true,
) {
    // A code block without a label is an unnamed field.
    pre(label.isNotEmpty()) { "CodeBlock needs a label" }

    val c = Chief.colors
    val clipboard = LocalClipboardManager.current
    // Keyed on the label and the expansion default.
    val expanded = remember(label, initiallyExpanded) { mutableStateOf(initiallyExpanded) }
    // Keyed on the text, so the "Copied" label resets to "Copy" when different text is shown. For
    // the same text it stays "Copied" after the first press.
    val copied = remember(text) { mutableStateOf(false) }

    Column(
        verticalArrangement = Arrangement.spacedBy(Tokens.Space.s2),
        modifier = Modifier,
    ) {
        // ─── Header: expand toggle + copy ───
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(Tokens.Space.s2),
        ) {
            // The weight gives the whole toggle row the width the copy button leaves, so the
            // button stays at the end. The minimum height keeps the tap target at the token size.
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(Tokens.Space.s2),
                modifier =
                    Modifier
                        .weight(1f)
                        .heightIn(min = Tokens.Size.target)
                        .clickable(role = Role.Button) { expanded.value = !expanded.value }
                        .semantics { stateDescription = if (expanded.value) "Expanded" else "Collapsed" },
            ) {
                // The chevron turns 90 degrees when expanded, so screen readers get the state only
                // from stateDescription.
                ChiefIconView(
                    icon = ChiefIcon.CHEVRON,
                    tint = c.textMuted,
                    size = 12.dp,
                    modifier = if (expanded.value) Modifier.rotate(90f) else Modifier,
                )
                // A long label wraps to at most two lines.
                ChiefText(
                    text = label,
                    style = ChiefType.small.at(size = 13f),
                    color = c.textSecondary,
                    maxLines = 2,
                )
            }
            // The button copies the full text even while the block is collapsed.
            ChiefButton(
                onClick = {
                    clipboard.setText(AnnotatedString(text))
                    copied.value = true
                },
                kind = ButtonKind.QUIET,
                true,
                modifier = Modifier.semantics { contentDescription = "Copy $label" },
            ) {
                // The tint follows the button's content color instead of a fixed theme color.
                ChiefIconView(icon = ChiefIcon.COPY, tint = LocalContentColor.current, size = Tokens.Size.iconSmall)
                ButtonText(if (copied.value) "Copied" else "Copy")
            }
        }

        // ─── Body: the monospaced block, selectable for manual copy ───
        if (expanded.value) {
            val blockShape = RoundedCornerShape(Tokens.Radius.md)
            // Background and border come before the scrolls, so they stay fixed while the content
            // moves. Padding comes after them, so it scrolls with the text. The horizontal scroll
            // leaves the width unbounded, so long lines run sideways instead of wrapping. The
            // height stops growing at 360dp and scrolls beyond that.
            Box(
                contentAlignment = Alignment.TopStart,
                modifier =
                    Modifier
                        .fillMaxWidth()
                        .heightIn(max = 360.dp)
                        .background(c.subtle, blockShape)
                        .border(Tokens.Border.hairline, c.line, blockShape)
                        .verticalScroll(rememberScrollState())
                        .horizontalScroll(rememberScrollState())
                        .padding(Tokens.Space.s3),
            ) {
                // SelectionContainer lets the user select and copy part of the text, while the
                // copy button copies all of it.
                SelectionContainer {
                    ChiefText(
                        text = text,
                        style = ChiefType.mono.at(size = 12f),
                        color = c.text,
                    )
                }
            }
        }
    }
}
