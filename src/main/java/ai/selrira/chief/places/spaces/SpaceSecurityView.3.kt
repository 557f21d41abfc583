package ai.selrira.chief.places.spaces

import ai.selrira.chief.client.places.SecurityChange
import ai.selrira.chief.client.places.SecurityPanel
import ai.selrira.chief.guard.semantics
import ai.selrira.chief.theme.ButtonKind
import ai.selrira.chief.theme.Chief
import ai.selrira.chief.theme.ChiefButton
import ai.selrira.chief.theme.ChiefText
import ai.selrira.chief.theme.ChiefType
import ai.selrira.chief.theme.PillTone
import ai.selrira.chief.theme.StatePill
import ai.selrira.chief.theme.Tokens
import ai.selrira.chief.theme.chiefCard
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.unit.dp

/**
 * One "ask first" row: the prompt text, then a button that confirms the ask
 * (disabled while the model is acting) next to a secondary button that
 * cancels the row.
 */
@Composable
fun AskInRow(security: SpaceSecurityModel, to: Boolean, prompt: String) {
    val colors = Chief.colors
    val shape = RoundedCornerShape(10.dp)
    Column(
        Modifier
            .fillMaxWidth()
            .background(colors.bg, shape)
            .padding(Tokens.Space.s3),
        verticalArrangement = Arrangement.spacedBy(Tokens.Space.s2),
    ) {
        ChiefText(
            text = prompt,
            style = ChiefType.small.at(13.5f),
            color = colors.text,
        )
        FlowRow(
            horizontalArrangement = Arrangement.spacedBy(Tokens.Space.s2),
            verticalArrangement = Arrangement.spacedBy(Tokens.Space.s1),
        ) {
            // The confirm button is disabled while the model is acting, so repeated taps cannot
            // launch a second confirm. The cancel button below has no such check and stays usable
            // throughout.
            ChiefButton(
                onClick = { security.launchConfirm() },
                small = true,
                enabled = !security.acting,
            ) {
                // The label follows the requested state, so one row can either turn something on
                // or off.
                ChiefText(text = askInRowLabel(to))
            }
            ChiefButton(
                onClick = { security.cancelRow() },
                kind = ButtonKind.SECONDARY,
                small = true,
            ) {
                ChiefText(text = "Not now")
            }
        }
    }
}

/**
 * One drafted security change: its label and new state, whether it opens
 * more (warn) or closes, and its words when there are any.
 */
@Composable
fun DraftChange(change: SecurityChange) {
    val colors = Chief.colors
    Column(
        verticalArrangement = Arrangement.spacedBy(2.dp),
    ) {
        FlowRow(
            horizontalArrangement = Arrangement.spacedBy(Tokens.Space.s2),
            verticalArrangement = Arrangement.spacedBy(2.dp),
        ) {
            ChiefText(
                text = "${change.label}: ${if (change.to) "On" else "Off"}",
                style = ChiefType.uiStrong.at(14f),
                color = colors.text,
            )
            // Only changes that open more get the warning tone; every other change shows as OK.
            StatePill(
                text = if (change.opens) "Opens more" else "Closes",
                tone = if (change.opens) PillTone.WARN else PillTone.OK,
            )
        }
        // An empty words string adds no second line, and so no extra 2dp gap under the label row.
        // A string of only spaces still counts as non-empty and is drawn.
        if (change.words.isNotEmpty()) {
            ChiefText(
                text = change.words,
                style = ChiefType.small.at(13.5f),
                color = colors.textSecondary,
            )
        }
    }
}

/**
 * The security panel card: a heading, then one list per kind of permission
 * (can / once you say yes / can't / limits / different), ending with what
 * people here gave you.
 */
@Composable
fun PanelSection(panel: SecurityPanel, list: List<String>) {
    val colors = Chief.colors
    Column(
        Modifier
            .fillMaxWidth()
            .chiefCard(colors)
            .padding(Tokens.Space.s4),
        verticalArrangement = Arrangement.spacedBy(Tokens.Space.s3),
    ) {
        // Marking this as a heading lets screen readers jump to the card by heading.
        ChiefText(
            text = "What people here can do with your Chief",
            style = ChiefType.subheading.at(15.5f),
            color = colors.text,
            modifier = Modifier.semantics { heading() },
        )
        SecurityList(
            heading = "They can, without asking you",
            lines = panel.withoutAsking,
            tone = SecurityTone.CAN,
        )
        SecurityList(
            heading = "They can, once you say yes",
            lines = panel.onceYouSayYes,
            tone = SecurityTone.ASKS,
        )
        SecurityList(
            heading = "They can't",
            lines = panel.cant,
            tone = SecurityTone.CANT,
        )
        SecurityList(
            heading = "Limits",
            lines = panel.limits,
            tone = SecurityTone.NOTE,
        )
        SecurityList(
            heading = "Different for some people",
            lines = panel.different,
            tone = SecurityTone.NOTE,
        )
        // This last list comes from the caller, not from the panel, so it can differ from the
        // panel's own lines.
        SecurityList(
            heading = "What people here gave you",
            lines = list,
            tone = SecurityTone.NOTE,
        )
    }
}
