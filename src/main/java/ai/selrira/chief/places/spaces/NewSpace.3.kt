package ai.selrira.chief.places.spaces

import ai.selrira.chief.client.places.SecurityDraft
import ai.selrira.chief.theme.Chief
import ai.selrira.chief.theme.ChiefText
import ai.selrira.chief.theme.ChiefType
import ai.selrira.chief.theme.Tokens
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment

/** "What I couldn't do": shown when the draft declined anything or has entries without an account. */
@Composable
fun DraftCouldnt(draft: SecurityDraft) {
    val c = Chief.colors
    // With both lists empty the composable emits nothing, so the heading never appears without an
    // entry under it.
    if (draft.declined.isEmpty() && draft.noAccount.isEmpty()) return
    Column(verticalArrangement = Arrangement.spacedBy(Tokens.Space.s1), horizontalAlignment = Alignment.Start) {
        ChiefText("What I couldn't do", role = ChiefType.label, color = c.textMuted)
        // Each declined entry renders as "camera. why" on one line.
        draft.declined.forEach { (camera, why) ->
            ChiefText("$camera. $why", role = ChiefType.small, color = c.text)
        }
        // Entries without an account show only the camera, with no reason.
        draft.noAccount.forEach { camera ->
            ChiefText(camera, role = ChiefType.small, color = c.text)
        }
    }
}
