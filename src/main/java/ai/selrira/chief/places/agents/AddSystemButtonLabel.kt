/*
 * Button label text chosen by the looking flag: "Checking…" when true, otherwise "Check again".
 */
package ai.selrira.chief.places.agents

import ai.selrira.chief.theme.ButtonText

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable

@Composable
fun RowScope.AddSystemButtonLabel(looking: Boolean) {
    ButtonText(if (looking) "Checking…" else "Check again")
}
