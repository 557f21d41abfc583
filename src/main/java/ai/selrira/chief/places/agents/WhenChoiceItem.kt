package ai.selrira.chief.places.agents

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

/** One schedule option, as a (value, label) pair; picking it sets the choice. */
@Composable
private fun WhenChoiceItem(
    option: Pair<String, String>,
    choice: MutableState<String?>,
) {
    val (value, label) = option
    // A null choice matches no option, so nothing shows as selected until one is picked.
    val selected = value == choice.value
    PickLine(label, null, selected) { choice.value = value }
}
