/*
 * Draws the outcome of saving a cap draft. A status card's tone and headline follow whether the
 * draft has errors. Under them come held lines for either the saved draft and its warnings or the
 * errors. Everything is read from the DraftOutcome handed in, and nothing is fetched or kept.
 */
package ai.selrira.chief.places.caps
import ai.selrira.chief.client.places.BuilderApi
import ai.selrira.chief.client.places.DraftOutcome
import ai.selrira.chief.guard.LaunchedEffect
import ai.selrira.chief.guard.semantics
import ai.selrira.chief.theme.ButtonKind
import ai.selrira.chief.theme.ButtonText
import ai.selrira.chief.theme.Chief
import ai.selrira.chief.theme.ChiefButton
import ai.selrira.chief.theme.ChiefText
import ai.selrira.chief.theme.ChiefType
import ai.selrira.chief.theme.Eyebrow
import ai.selrira.chief.theme.Tokens
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch

@Composable
private fun DraftResult(draft: DraftOutcome) {
    // Warnings alone do not fail a draft; only a non-empty error list does.
    val ok = draft.errors.isEmpty()
    // The one ok flag picks both the card tone here and the headline below, so the two always
    // agree.
    StatusCard(if (ok) "info" else "error", padding = Tokens.Space.s3) {
        Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
            ChiefText(
                if (ok) "Saved as a draft version. It never runs until you approve." else "The draft has errors.",
                ChiefType.body.at(13f).copy(fontWeight = FontWeight.SemiBold),
                color = Chief.colors.text,
            )
            if (ok) {
                // savedAs appears in parentheses in the held line, and lead and body carry the
                // steps still needed before the draft can act.
                PartHeld("Saved, inactive, and unapproved (${draft.savedAs}).",
                    lead = "Held. ", body = "Activate it and approve it in its builder tools before it can act.")
                // Warnings are listed only for a saved draft; when there are errors, only the
                // errors are shown.
                draft.warnings.map { it.message }.forEach { PartHeld(it) }
            } else {
                // Each error becomes one held line, in list order, so two errors give two lines
                // under "The draft has errors.".
                draft.errors.map { it.message }.forEach { PartHeld(it) }
            }
        }
    }
}
