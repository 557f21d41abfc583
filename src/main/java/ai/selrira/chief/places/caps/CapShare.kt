/*
 * Shows a modal bottom sheet for sharing the cap held in model.sharing, and draws nothing while
 * nothing is being shared. The hand-over read from model.sharingHandOver decides which parts
 * appear: the check nudge, the link text and the share button only show once it is present.
 * Dismissing the sheet, tapping the nudge and tapping Open all call model.closeShare(). The nudge
 * and Open then pass the same shared item to open.
 */
package ai.selrira.chief.places.caps

import ai.selrira.chief.client.places.CapHandOver
import ai.selrira.chief.contract.pre
import ai.selrira.chief.guard.ModalBottomSheet
import ai.selrira.chief.guard.semantics
import ai.selrira.chief.theme.ButtonKind
import ai.selrira.chief.theme.Chief
import ai.selrira.chief.theme.ChiefButton
import ai.selrira.chief.theme.ChiefText
import ai.selrira.chief.theme.ChiefType
import ai.selrira.chief.theme.Tokens.Space

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.unit.dp

/**
 * Sheet for sharing a cap the person made: the one link for a person or for their AI,
 * shown as a code card, a selectable link and copy and share buttons.
 */
@Composable
fun CapShareSheet(model: CapsModel, open: (CapItem) -> Unit) {
    val sharing = model.sharing ?: return
    // Only a MADE cap that has a capId may reach this sheet, and pre states that before anything
    // is drawn.
    pre(sharing.kind == CapItem.Kind.MADE && sharing.capId != null) { "a cap the person made is shared" }
    val colors = Chief.colors
    // This is null until a hand-over exists. The nudge, link, copy and share parts below all key
    // off this single read.
    val over: CapHandOver? = model.sharingHandOver.value
    ModalBottomSheet(
        onDismissRequest = { model.closeShare() },
        sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
        containerColor = colors.bg,
    ) {
        Column(
            Modifier.fillMaxWidth().verticalScroll(rememberScrollState())
                .padding(horizontal = Space.s6).padding(top = 0.dp, bottom = Space.s6),
            verticalArrangement = Arrangement.spacedBy(Space.s4),
        ) {
            Column(verticalArrangement = Arrangement.spacedBy(4.dp)) { // Header
                ChiefText("Share ${sharing.title}", ChiefType.title, colors.text,
                    Modifier.semantics { heading() }, maxLines = 2)
                ChiefText(
                    "Give the link or the code to a person or to their AI: it's the one link for both. " +
                        "A person talks with your Chief about it; an AI uses it for its person, within its limits. Treat the link as a secret.",
                    ChiefType.small, colors.textSecondary,
                )
            }
            // a checkable hand-over gets a nudge that closes the sheet and opens the cap
            if (over != null && over.checkable) {
                // Closes the sheet first, then opens the item that was being shared, the same
                // order the Open button uses.
                CapCheckNudge(over.checked) { model.closeShare(); open(sharing) }
            }
            Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
                // Receives the hand-over holder itself rather than the value read above.
                CardCode(sharing, model.sharingHandOver)
            }

            // The selectable link appears only when both the hand-over and its url are non-null.
            over?.url?.let { theLink ->
                SelectionContainer {
                    ChiefText(theLink, ChiefType.mono, colors.textSecondary, maxLines = 2)      // the link itself, selectable
                }
            }

            Row(horizontalArrangement = Arrangement.spacedBy(Space.s2), verticalAlignment = Alignment.Top) {
                // Always laid out, even with a null url. When the share button is present, equal
                // weights split the row in half; for example, both buttons get 1f of a 2f total.
                CopyButton(over?.url, Modifier.weight(1f))
                if (over != null) ShareButton(sharing.title, over, Modifier.weight(1f))
            }

            // Shown whether or not a hand-over exists, so the cap can be opened even before a link
            // is available.
            ChiefButton({ model.closeShare(); open(sharing) }, ButtonKind.QUIET, true) {
                ChiefText("Open", ChiefType.small, Chief.colors.text)
            }
        }
    }
}
