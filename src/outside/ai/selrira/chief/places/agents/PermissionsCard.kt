/*
 * Draws a "Permissions & sharing" card row for the shown computer, with text from ComputerWords
 * built from the grant keys and device detail.
 */
package ai.selrira.chief.places.agents

import ai.selrira.chief.client.places.ComputerView

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class PermissionsCard(
    private val shown: ComputerView,
    private val grant: GrantKeys,
    private val grantRead: MutableState<DeviceDetailView?>,
    private val sheet: MutableState<ComputerSheet?>
) {
    @Composable
    operator fun ColumnScope.invoke() {
        // Reading grantRead.value during composition makes this row recompose when the device
        // detail changes.
        CardRow(
            "Permissions & sharing", ComputerWords.permissions(shown, grant, grantRead.value),
            ComputerWords.reachesAll(shown, grant)
        ) {
            // The trailing lambda sets the shared sheet state to PERMISSIONS.
            sheet.value = ComputerSheet.PERMISSIONS
        }
    }
}
