package ai.selrira.chief.places.spaces

import ai.selrira.chief.client.places.SpaceDetail
import ai.selrira.chief.theme.ButtonKind
import ai.selrira.chief.theme.Chief
import ai.selrira.chief.theme.ChiefButton
import ai.selrira.chief.theme.ChiefText
import ai.selrira.chief.theme.ChiefType
import ai.selrira.chief.theme.Tokens.Border
import ai.selrira.chief.theme.Tokens.Space
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

private fun spaceDraftForm(draft: MutableIntState): Int = draft.intValue

@Composable
fun Ending(
    spaces: SpacesModel,
    addr: String,
    detail: SpaceDetail,
) {
    // Render nothing unless the user is in the space or oversees it, since neither button would
    // show.
    if (!detail.inSpace && !detail.oversees) return
    val colors = Chief.colors
    // The flag given to endSpace is true for stopping oversight and false for leaving. Keying
    // remember on spaces, detail and addr keeps the button callbacks stable across recompositions
    // until one of those changes.
    val end = remember(spaces, detail, addr) { { s: Boolean -> spaces.endSpace(addr, detail, s) } }
    Column(
        verticalArrangement = Arrangement.spacedBy(Space.s3),
        horizontalAlignment = Alignment.Start,
    ) {
        // Hairline divider above the actions.
        Box(Modifier.fillMaxWidth().height(Border.hairline).background(colors.line))
        FlowRow(
            horizontalArrangement = Arrangement.spacedBy(Space.s2),
            verticalArrangement = Arrangement.spacedBy(Space.s2),
        ) {
            if (detail.inSpace) {
                // Both buttons stay disabled while spaces.acting is set or a hold is present.
                ChiefButton(
                    onClick = remember(end) { { end(false) } },
                    kind = ButtonKind.DANGER,
                    destructiveConfirm = true,
                    enabled = !spaces.acting && spaces.holds.held == null,
                ) {
                    ChiefText("Leave space")
                }
            }
            if (detail.oversees) {
                ChiefButton(
                    onClick = remember(end) { { end(true) } },
                    kind = ButtonKind.DANGER,
                    destructiveConfirm = true,
                    enabled = !spaces.acting && spaces.holds.held == null,
                ) {
                    ChiefText("Stop overseeing")
                }
            }
        }
        ChiefText(
            "Each takes effect at once, with Undo for 8 seconds.",
            ChiefType.small.at(13f),
            colors.textMuted,
        )
    }
}
