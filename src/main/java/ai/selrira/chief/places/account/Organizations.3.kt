package ai.selrira.chief.places.account

import ai.selrira.chief.client.places.OrgMark
import ai.selrira.chief.guard.selectable
import ai.selrira.chief.guard.semantics
import ai.selrira.chief.shell.OrgMarkView
import ai.selrira.chief.theme.Chief
import ai.selrira.chief.theme.ChiefField
import ai.selrira.chief.theme.ChiefText
import ai.selrira.chief.theme.ChiefType
import ai.selrira.chief.theme.Eyebrow
import ai.selrira.chief.theme.Tokens
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.unit.dp

/**
 * Fields for an organization's mark: its letter and a row of colour swatches
 * previewing that letter in each colour.
 */
@Composable
public fun MarkFields(
    letter: String,
    color: String,
    name: String,
    setLetter: (String) -> Unit,
    setColor: (String) -> Unit,
) {
    val c = Chief.colors
    val mark = markOf(letter, color, name)
    // Letter previewed on the swatches; falls back to "A" when no mark can be built.
    val shown = mark?.letter ?: "A"
    Column(verticalArrangement = Arrangement.spacedBy(Tokens.Space.s2)) {
        Eyebrow("Mark")
        ChiefField(
            value = letter,
            onValueChange = ({ typed -> setLetter(typed) }),
            placeholder = "Its first letter",
            modifier = Modifier.fillMaxWidth(),
            label = "Letter",
        )
        // A row of colour swatches; each sits centred in a full-size touch target.
        FlowRow(horizontalArrangement = Arrangement.spacedBy(Tokens.Space.s1)) {
            for (choice in OrgsWords.COLORS) {
                // Exact string match against the current colour; if the colour is not in
                // OrgsWords.COLORS, no swatch shows as selected.
                val selected = choice == color
                Box(
                    modifier =
                        Modifier.size(Tokens.Size.target)
                            .selectable(
                                selected = selected,
                                role = Role.RadioButton,
                                onClick = { setColor(choice) },
                            )
                            .semantics { contentDescription = choice },
                    contentAlignment = Alignment.Center,
                ) {
                    Box(
                        modifier =
                            Modifier.border(
                                width = 2.dp,
                                color = if (selected) c.accent else c.bg,
                                shape = RoundedCornerShape(6.dp),
                            ).padding(3.dp),
                        contentAlignment = Alignment.Center,
                    ) {
                        // Every swatch previews the same letter, so one edit to the letter field
                        // updates the whole row.
                        OrgMarkView(OrgMark(shown, choice), choice)
                    }
                }
            }
        }
        ChiefText(
            text = "Shown beside its spaces in your sidebar.",
            style = ChiefType.small,
            color = c.textSecondary,
        )
    }
}
