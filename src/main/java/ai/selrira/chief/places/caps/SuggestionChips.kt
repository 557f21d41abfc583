/*
 * Renders one bordered, tappable chip per suggested entry, each labelled with a leading plus. Taps
 * are disabled while busy. A tap compares the suggestion against the trimmed, non-blank lines of
 * the typed text. Only when no line equals it is the text rebuilt from those lines with the
 * suggestion appended.
 */
package ai.selrira.chief.places.caps

import ai.selrira.chief.client.places.CapCheck
import ai.selrira.chief.guard.clickable
import ai.selrira.chief.theme.ChiefText
import ai.selrira.chief.theme.ChiefType
import ai.selrira.chief.theme.Palette
import ai.selrira.chief.theme.Tokens
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp

/** The row of suggestion chips; tapping one appends it as a new line of the typed text unless it is already there. */
@Composable
internal fun FlowRowScope.SuggestionChips(
    q: CapCheck.Questions,
    colors: Palette,
    busy: Boolean,
    typed: MutableState<String>,
) {
    // Chips follow the order of q.suggested, and duplicate suggestions produce duplicate chips.
    q.suggested.forEach { suggestion ->
        Box(
            Modifier
                .heightIn(min = 36.dp)
                .border(
                    Tokens.Border.hairline,
                    colors.lineStrong,
                    RoundedCornerShape(Tokens.Radius.pill),
                )
                .clickable(enabled = !busy, role = Role.Button) {
                    // Each line is trimmed and blank lines are dropped, so "a\n  \n b " gives [a,
                    // b].
                    val existing = typed.value
                        .lines()
                        .map { it.trim() }
                        .filter { it.isNotEmpty() }
                    // The match is exact against trimmed lines, so different case or inner spacing
                    // counts as new. When the suggestion is already present, the typed text stays
                    // as it was, blank lines included.
                    if (suggestion !in existing) {
                        // The text is rebuilt from the cleaned lines, so [a, b] plus c gives
                        // "a\nb\nc", and blank lines and padding are lost.
                        typed.value = (existing + suggestion).joinToString("\n")
                    }
                }
                .padding(horizontal = 12.dp, vertical = 8.dp),
            contentAlignment = Alignment.CenterStart,
        ) {
            ChiefText("+ $suggestion", ChiefType.small, colors.text)
        }
    }
}
