package ai.selrira.chief.places.caps

import ai.selrira.chief.client.places.CapOffer
import ai.selrira.chief.client.places.CapSuggestion
import ai.selrira.chief.theme.ButtonKind
import ai.selrira.chief.theme.Chief
import ai.selrira.chief.theme.ChiefButton
import ai.selrira.chief.theme.ChiefField
import ai.selrira.chief.theme.ChiefIcon
import ai.selrira.chief.theme.ChiefText
import ai.selrira.chief.theme.ChiefType
import ai.selrira.chief.theme.ManageSection
import ai.selrira.chief.theme.PillTone
import ai.selrira.chief.theme.Tokens
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch

@Composable
internal fun CapKeepForm(model: CapsModel, close: () -> Unit) {
    val colors = Chief.colors
    var link by remember { mutableStateOf("") }
    var label by remember { mutableStateOf("") }
    ManageSection("Keep a cap someone gave you") {
        ChiefField(link, { link = it }, "The cap's link", Modifier.fillMaxWidth())
        ChiefField(label, { label = it }, "What it is, in your words", Modifier.fillMaxWidth())
        Row(horizontalArrangement = Arrangement.spacedBy(Tokens.Space.s2)) {
            // Enabled only when both fields hold non-blank text and the model is neither acting
            // nor working.
            ChiefButton(
                {
                    // Copy the field values at tap time, so keepCap receives exactly what was
                    // shown even if the fields change while it suspends.
                    val keptLink = link
                    val keptLabel = label
                    model.scope.launch {
                        // Once kept, the form is cleared and closed.
                        if (model.addHeld(keptLink, keptLabel)) {
                            link = ""
                            label = ""
                            close()
                        }
                    }
                },
                ButtonKind.SECONDARY,
                true,
                enabled = !(link.isBlank() || label.isBlank() || model.acting || model.working),
            ) { ChiefText("Keep it", ChiefType.compact) }
            ChiefButton(close, ButtonKind.QUIET, true) { ChiefText("Cancel", ChiefType.small) }
        }
        ChiefText(
            "Chief keeps its link for you, so your agents can use it. It stays its maker's, to revoke.",
            ChiefType.small, color = colors.textMuted,
        )
    }
}
