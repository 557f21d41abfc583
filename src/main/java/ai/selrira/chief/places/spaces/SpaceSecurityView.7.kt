package ai.selrira.chief.places.spaces

import ai.selrira.chief.contract.pre
import ai.selrira.chief.guard.BackHandler
import ai.selrira.chief.places.chat.ChatNote
import ai.selrira.chief.theme.Tokens
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/** The Security draft screen: header, optional note and the draft card. */
@Composable
internal fun SpaceSecurityDraftScreen(
    spaces: SpacesModel,
    space: String,
    back: () -> Unit,
    applied: () -> Unit,
    settings: () -> Unit,
) {
    // A non-empty space id is required before any of the screen is built.
    pre(space.isNotEmpty()) { draftPreMessage() }
    val security = spaces.security
    // System back and the header's back control both run the same back callback.
    BackHandler(onBack = back)
    Column(Modifier.fillMaxWidth()) {
        SpaceScreenHeader("Chief's draft", "Back to Security", back)
        Column(
            Modifier.fillMaxWidth().verticalScroll(rememberScrollState()).padding(horizontal = Tokens.Space.s4, vertical = 18.dp),
            verticalArrangement = Arrangement.spacedBy(Tokens.Space.s4),
        ) {
            // The Done handler is remembered per security object, so a new security value gets a
            // handler bound to it.
            security.note?.let { note ->
                val done = remember(security) { { noteDone(security) } }
                ChatNote(note, actionLabel = "Done", onDone = done)
            }
            SpaceDraftTalkBody(
                security, space, "Nothing changes until you apply it.",
                onBackground = true,
            ) { d ->
                // Applying the draft also leaves the screen.
                val onApplied = remember(applied, back) {
                    {
                        // applied runs before back, and the callback is re-remembered whenever
                        // either lambda changes.
                        applied()
                        back()
                    }
                }
                SecurityDraftCard(spaces, space, d, onApplied, settings)
            }
        }
    }
}
