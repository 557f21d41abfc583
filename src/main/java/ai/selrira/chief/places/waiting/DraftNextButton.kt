package ai.selrira.chief.places.waiting

import ai.selrira.chief.theme.ButtonText
import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

/**
 * The state's value is read here, so the label recomposes whenever the acted flag changes.
 */
@Composable
internal fun RowScope.DraftReviewButtonLabel(settled: Boolean) {
    // After acting, you move on ("Next"); before, you can step past it untouched ("Skip").
    ButtonText(text = if (settled) "Next" else "Skip")
}
