/*
 * Composable value with no receiver or parameters that calls Lead with ChiefIcon.CAP.
 */
package ai.selrira.chief.places.spaces

import ai.selrira.chief.theme.ChiefIcon
import androidx.compose.runtime.Composable

internal val SpaceManageLambda3: @Composable () -> Unit = {
    Lead(ChiefIcon.CAP)
}
