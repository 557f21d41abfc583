/*
 * Calls the composable content passed in unchanged, adding nothing around it.
 */
package ai.selrira.chief.places.agents

import androidx.compose.runtime.Composable

@JvmField
val ComposableSingletonsChiefChange7: @Composable (@Composable () -> Unit) -> Unit = {
    it()
}
