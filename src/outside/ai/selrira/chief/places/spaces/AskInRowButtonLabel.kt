/*
 * A button label that shows "Turn on" or "Turn off", fixed by the turnOn flag given at
 * construction.
 */
package ai.selrira.chief.places.spaces

import ai.selrira.chief.theme.ButtonText
import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable

class AskInRowButtonLabel(private val turnOn: Boolean) {

    /**
     * As a RowScope extension, Label can only be called inside a row's content.
     */
    @Composable
    fun RowScope.Label() {
        ButtonText(if (turnOn) "Turn on" else "Turn off")
    }
}
