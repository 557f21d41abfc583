/*
 * Stacks a picker above a switch in one start-aligned column, laid out inside the caller's
 * modifier.
 */
package ai.selrira.chief.places.collaboration

import ai.selrira.chief.theme.Tokens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

class WorkBoardBar(
    private val padding: Modifier,
    private val picker: @Composable () -> Unit,
    private val switch: @Composable () -> Unit,
) {
    @Composable
    operator fun invoke() {
        // The caller's modifier gets S2 vertical padding and no horizontal padding added. spacedBy
        // puts the same S2 gap between the two slots.
        Column(
            modifier = padding.padding(horizontal = 0.dp, vertical = Tokens.Space.S2),
            verticalArrangement = Arrangement.spacedBy(Tokens.Space.S2),
            horizontalAlignment = Alignment.Start,
        ) {
            // Emitted first, so the picker sits above the switch.
            picker()
            switch()
        }
    }
}
