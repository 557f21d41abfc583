package ai.selrira.chief.places.spaces

import ai.selrira.chief.client.places.SecurityView
import ai.selrira.chief.guard.semantics
import ai.selrira.chief.theme.ButtonKind
import ai.selrira.chief.theme.ButtonText
import ai.selrira.chief.theme.Chief
import ai.selrira.chief.theme.ChiefButton
import ai.selrira.chief.theme.ChiefText
import ai.selrira.chief.theme.ChiefType
import ai.selrira.chief.theme.Tokens
import ai.selrira.chief.theme.chiefCard
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.heading

// Card with the current security status of a space.
@Composable
private fun RightNowCard(
    model: SpaceSecurityModel,
    view: SecurityView,
    placeId: String?,
) {
    val c = Chief.colors
    // The matched preset is offered only when the match is near.
    val matchedId = view.match.takeIf { it.near }?.entryId
    Column(
        modifier = Modifier.fillMaxWidth().chiefCard(c).padding(Tokens.Space.s4),
        verticalArrangement = Arrangement.spacedBy(Tokens.Space.s3),
    ) {
        Column(verticalArrangement = Arrangement.spacedBy(Tokens.Space.s1)) {
            // Empty status and lead texts are left out, so they add no blank row or s1 gap to the
            // spaced column.
            if (view.status.isNotEmpty()) {
                ChiefText(view.status, type = ChiefType.label, color = c.textMuted)
            }
            // Marking the current status as a heading lets screen readers jump to it.
            ChiefText(
                view.now,
                type = ChiefType.heading.at(19f),
                color = c.text,
                modifier = Modifier.semantics { heading() },
            )
            if (view.lead.isNotEmpty()) {
                ChiefText(view.lead, type = ChiefType.small.at(13.5f), color = c.textSecondary)
            }
        }
        SecurityFactRows(view.facts)
        // The button is shown only for a near match. It is disabled while model.acting is true,
        // and a click applies nothing when placeId is null.
        matchedId?.let { entryId ->
            ChiefButton(
                onClick = {
                    if (placeId != null) model.applyPreset(placeId, entryId)
                },
                kind = ButtonKind.SECONDARY,
                fullWidth = true,
                enabled = !model.acting,
            ) {
                // Names the preset when its name is known.
                ButtonText("Match ${view.match.entryName ?: "this preset"}")
            }
        }
    }
}
