/*
 * Builds the scrolling detail page for one connection row in Compose: a back button, header,
 * activity list and an optional trouble note sit at the top, followed by sections drawn from the
 * row, the detail model and the keys model. Work started from the page runs on the acts coroutine
 * scope, while the ask section gets scope. Removal is handed to the removal undo holder under
 * removalKey, which both hides the actions and records the hold.
 */
package ai.selrira.chief.places.keys

import ai.selrira.chief.guard.semantics
import ai.selrira.chief.places.agents.SyncedFoldersSection
import ai.selrira.chief.places.agents.SyncedFoldersWords
import ai.selrira.chief.theme.ButtonKind
import ai.selrira.chief.theme.ChiefButton
import ai.selrira.chief.theme.ChiefIcon
import ai.selrira.chief.theme.ChiefText
import ai.selrira.chief.theme.ChiefType
import ai.selrira.chief.theme.IconName
import ai.selrira.chief.theme.Palette
import ai.selrira.chief.theme.Tokens.Space
import ai.selrira.chief.theme.UndoHolds
import ai.selrira.chief.theme.UndoSecond
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class KeyDetailPageBoxContent(
    val colors: Palette,
    val model: KeysModel,
    val row: KeyRow,
    val acts: CoroutineScope,
    val detail: KeyDetailModel,
    val scope: CoroutineScope,
    val browser: KeysBrowser,
    val removal: UndoHolds,
    val removalKey: String,
    val state: KeyState,
    val makeFrom: (String) -> Unit,
) {
    @Composable
    fun invoke(boxScope: BoxScope) {
        // The whole page scrolls as one column, with wide S7 gaps between sections and a tighter
        // S4 group for the top items.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .background(colors.bg)
                .verticalScroll(rememberScrollState())
                .padding(start = Space.S4, top = Space.S2, end = Space.S4, bottom = Space.S6),
            verticalArrangement = Arrangement.spacedBy(Space.S7),
        ) {
            Column(verticalArrangement = Arrangement.spacedBy(Space.S4)) {
                // Closes the detail through model.close(); the chevron is rotated 180 degrees to
                // face the other way.
                ChiefButton({ model.close() }, ButtonKind.QUIET, true,
                    modifier = Modifier.semantics { contentDescription = "Back to Connections" }) {
                    ChiefIcon(name = IconName.CHEVRON, size = 16.dp, tint = colors.textSecondary,
                        description = null, modifier = Modifier.rotate(180f))
                }
                Header(row = row, state = state)
                KeysActivity(model, onOpen = { browser.open(it, row.title) })
                // The note appears only when trouble returns non-null for this row and state, and
                // its fix passes that value to model.launchFixWithAssistant.
                trouble(row, state)?.let { KeyNoteView(it, null, null, fix = { model.launchFixWithAssistant(it) }) }

                // Only testable rows get this line; the last-checked text takes weight 1f so the
                // button is pushed to the end.
                if (row.testable) Row(horizontalArrangement = Arrangement.spacedBy(Space.S3),
                    verticalAlignment = Alignment.CenterVertically) {
                    row.checked(rightNow())?.let {
                        ChiefText(it, type = ChiefType.small, color = colors.textSecondary,
                            modifier = Modifier.weight(1f))
                    }
                    // Disabled while model.working is non-null, so a new test cannot start during
                    // other work.
                    ChiefButton({ acts.launch { keyDetailWorkflow(model, row, browser) } }, ButtonKind.SECONDARY, true,
                        enabled = model.working == null)
                    { ChiefText("Test and fix") }
                }
            }
            KeyFoldersSection(model, row, acts)
            // Shown only when the row has a local part with both deviceId and source, and the
            // source is one of SyncedFoldersWords.KINDS; any missing piece skips the section.
            row.local?.let { local ->
                local.deviceId?.let { id -> local.source?.let { source ->
                    if (source in SyncedFoldersWords.KINDS) SyncedFoldersSection(deviceId = id, kind = source, api = detail.api)
                } }
            }
            Allows(row)
            Feeds(row, detail)
            Recent(row, detail)
            // Hidden when madeWith or its value is null, or when both cards and offers are empty;
            // one non-empty list is enough to show it.
            detail.madeWith?.value?.takeUnless { it.cards.isEmpty() && it.offers.isEmpty() }
                ?.let { MadeWithSection(it, makeFrom = makeFrom, open = { browser.visit(it) }) }
            KeyAskSection(detail, scope)
            // Settings need both a removable row and a record.
            if (row.removable && row.record != null) KeySettingsSection(model, detail, acts)

            // removal.hides(removalKey) is read each time the page is drawn, and the trailing
            // lambda starts the removal.
            Actions(row, model, browser, acts, removal.hides(removalKey), removalMessage(row, detail)) {
                // For example, a non-local row titled X gets the brief "Disconnecting X".
                val verb = if (row.kind == KeyKind.LOCAL) "Removing" else "Disconnecting"
                // Only these kinds offer erasing what was read along with the removal.
                val second = if (row.kind == KeyKind.GOOGLE || row.kind == KeyKind.EVERNOTE
                    || row.kind == KeyKind.LOCAL) UndoSecond(
                    "Erase what it read too", "Removing ${row.title} and what it read",
                ) else null
                // rows holds only removalKey, the same key passed to hides above; the erase itself
                // is passed as the action lambda rather than run here.
                removal.hold(
                    brief = "$verb ${row.title}", rows = listOf(removalKey), second = second,
                    action = { eraseRemoval(model, row) },
                )
            }
        }
    }

}
