package ai.selrira.chief.places.caps

import ai.selrira.chief.client.places.CapPendingChange
import ai.selrira.chief.guard.clickable
import ai.selrira.chief.guard.semantics
import ai.selrira.chief.theme.Chief
import ai.selrira.chief.theme.ChiefIcon
import ai.selrira.chief.theme.ChiefIconView
import ai.selrira.chief.theme.ChiefText
import ai.selrira.chief.theme.ChiefType
import ai.selrira.chief.theme.CountBadge
import ai.selrira.chief.theme.CountTone
import ai.selrira.chief.theme.Eyebrow
import ai.selrira.chief.theme.Tokens.Size
import ai.selrira.chief.theme.Tokens.Space as S
import ai.selrira.chief.theme.chiefCard
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.unit.dp

// Lists the changes waiting on a cap, with a divider between entries.
@Composable
fun CapChangesSection(
    model: CapsModel,
    changes: List<CapPendingChange>,
) {
    // An empty list draws nothing at all, including the heading and the closing note.
    if (changes.isEmpty()) return
    val c = Chief.colors
    Column(
        verticalArrangement = Arrangement.spacedBy(S.S2),
        horizontalAlignment = Alignment.Start,
    ) {
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(S.S2),
        ) {
            Eyebrow("Changes waiting for you")
            CountBadge(changes.size, CountTone.WAITING, true)
        }

        Column(
            modifier = Modifier.fillMaxWidth().chiefCard(c),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // A divider goes before every entry except the first, so n changes get n−1 dividers.
            changes.forEachIndexed { i, change ->
                if (i > 0) Divider()
                // Rows ignore taps while the model is acting or working. The 56dp minimum height
                // holds even when the text is short.
                Row(
                    modifier =
                        Modifier
                            .fillMaxWidth()
                            .heightIn(min = 56.dp)
                            .clickable(
                                enabled = !model.acting && !model.working,
                                role = Role.Button,
                            ) { model.openChange(change) }
                            .semantics {
                                // The row's own description replaces what its children would
                                // announce, so the title and changeFrom's text are joined with ".
                                // " so a screen reader reads both. A change titled "A" reads "A.
                                // B" when changeFrom gives "B", and just "A" when it gives null.
                                contentDescription = buildString {
                                    append(change.title)
                                    changeFrom(change.request, change.byAgent)
                                        ?.let { append(". ").append(it) }
                                }
                            }
                            .padding(horizontal = S.S4, vertical = S.S3),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(S.S3),
                ) {
                    // weight(1f) gives the text all the width left over, so "Check" and the
                    // chevron stay at the right edge and long titles wrap to at most two lines.
                    Column(
                        modifier = Modifier.weight(1f),
                        verticalArrangement = Arrangement.spacedBy(2.dp),
                        horizontalAlignment = Alignment.Start,
                    ) {
                        ChiefText(change.title, ChiefType.uiStrong.at(14.5f), c.text, maxLines = 2)
                        changeFrom(change.request, change.byAgent)?.let {
                            ChiefText(it, ChiefType.small, c.textSecondary, maxLines = 2)
                        }
                    }
                    ChiefText("Check", ChiefType.ui, c.accentText)
                    ChiefIconView(ChiefIcon.CHEVRON, tint = c.textMuted, size = Size.IconSmall)
                }
            }
        }

        ChiefText(
            "Nothing changes until you use a change. The cap keeps its link, " +
                "so whoever holds it gets the change.",
            ChiefType.small,
            c.textMuted,
        )
    }
}
