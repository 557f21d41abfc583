/*
 * Draws two secondary buttons, one showing the since value and one the until value; pressing
 * either writes its name into choosing.
 */
package ai.selrira.chief.places.agents

import ai.selrira.chief.theme.ButtonKind
import ai.selrira.chief.theme.ChiefButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
internal fun ChooseReadingPaneButtons(
    choosing: MutableState<String?>,
    since: MutableState<String>,
    until: MutableState<String>,
) {
    // Pressing a button only sets choosing and leaves since and until as they are.
    ChiefButton(onClick = { choosing.value = "since" }, kind = ButtonKind.SECONDARY, true) {
        ChooseReadingPaneSinceContent(since)
    }
    ChiefButton(onClick = { choosing.value = "until" }, kind = ButtonKind.SECONDARY, true) {
        ChooseReadingPaneUntilContent(until)
    }
}
