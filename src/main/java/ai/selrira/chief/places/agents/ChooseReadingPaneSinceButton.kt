package ai.selrira.chief.places.agents

import ai.selrira.chief.theme.ButtonText
import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import java.time.Instant

/** The since button's label: the date part of the instant, or an ellipsis while it is unset. */
@Composable
internal fun RowScope.ChooseReadingPaneSinceButton(sinceState: MutableState<Instant?>) {
    // Instant.toString is ISO-8601 in UTC, so the first ten characters are the yyyy-MM-dd date.
    ButtonText("From " + (sinceState.value?.toString()?.take(10) ?: "\u2026"))
}
