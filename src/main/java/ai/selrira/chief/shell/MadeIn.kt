/*
 * Shows a "Made in" heading, a wrapping row of one chip per org in the choice, and a line naming
 * the chosen org. It renders nothing unless the choice is shown and an org is chosen. Selection is
 * not stored here: the caller passes the chosen org in, and a tap sends the tapped org back
 * through pick. A chip looks selected only once the caller passes that org back as chosen.
 */
package ai.selrira.chief.shell

import ai.selrira.chief.client.places.WorkOrg
import ai.selrira.chief.contract.pre
import ai.selrira.chief.guard.selectable
import ai.selrira.chief.guard.semantics
import ai.selrira.chief.theme.Chief
import ai.selrira.chief.theme.ChiefText
import ai.selrira.chief.theme.ChiefType
import ai.selrira.chief.theme.Tokens
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.unit.dp

/**
 * The "Made in" row of chips: pick one of the guest's orgs. The radio role
 * and selected state make the choice unmistakable. Selected = filled accent
 * chip; the line below states which org it belongs to.
 */
@Composable
fun MadeInField(
    choice: OrgChoice,
    chosen: WorkOrg?,
    modifier: Modifier = Modifier,
    pick: (WorkOrg) -> Unit,
) {
    // When hidden, no composable is emitted at all, so the field takes up no space.
    if (!choice.shown) return
    val orgs = choice.orgs
    // A null choice also renders nothing, even if orgs exist, and it skips the precondition check
    // below.
    val current = chosen ?: return

    // The chosen org must actually be one of the guest's orgs.
    pre(orgs.any { it.id == current.id }) { "the org chosen is one of theirs" }

    val ui = Chief.colors
    Column(modifier = modifier, verticalArrangement = Arrangement.spacedBy(Tokens.Space.s2)) {
        ChiefText(
            "Made in",
            ChiefType.uiStrong.at(14f),
            ui.text,
            // Marked as a heading so assistive tech can jump to the group.
            Modifier.semantics { heading() },
        )
        // Chips wrap onto new lines when the width runs out, with s2 spacing between chips in both
        // directions.
        FlowRow(
            horizontalArrangement = Arrangement.spacedBy(Tokens.Space.s2),
            verticalArrangement = Arrangement.spacedBy(Tokens.Space.s2),
        ) {
            for (org in orgs) {
                // Matching is by id, so a different WorkOrg instance with the same id still counts
                // as selected. For example, with org ids A and B and a chosen id of B, only the
                // second chip is filled.
                val selected = org.id == current.id
                // A chip is a touch target.
                Box(
                    Modifier
                        .heightIn(min = Tokens.Size.target)
                        .selectable(selected, onClick = { pick(org) }, role = Role.RadioButton),
                    contentAlignment = Alignment.Center,
                ) {
                    // The outer Box holds the minimum height and the tap handling, while this Row
                    // draws the pill. The visible pill can therefore be smaller than its touch
                    // area. RoundedCornerShape(50) gives fully rounded ends.
                    Row(
                        Modifier
                            .background(
                                if (selected) ui.accentSoft else ui.surface,
                                RoundedCornerShape(50),
                            )
                            .border(1.dp, if (selected) ui.accent else ui.line, RoundedCornerShape(50))
                            .padding(horizontal = 10.dp, vertical = 5.dp),
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(6.dp),
                    ) {
                        // An org without a mark shows its title alone.
                        org.mark?.let { OrgMarkView(it, name = org.title) }
                        ChiefText(
                            org.title,
                            ChiefType.small,
                            if (selected) ui.accentText else ui.text,
                            maxLines = 1,
                        )
                    }
                }
            }
        }
        // The name comes from the chosen parameter, not from the matching entry in the list.
        ChiefText(OrgChipWords.belongs(current.title), ChiefType.small, ui.textSecondary)
    }
}
