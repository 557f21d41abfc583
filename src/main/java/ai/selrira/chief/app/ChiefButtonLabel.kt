package ai.selrira.chief.app

import ai.selrira.chief.theme.ButtonText

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable

/**
 * The button label, showing only the first three characters of [name].
 */
@Composable
internal fun RowScope.ChiefButtonLabel(name: String) {
    // Shorter names show whole; "Tuesday" becomes "Tue".
    ButtonText(name.take(3))
}
