/*
 * Calls the composable passed in unchanged, the same pass-through as
 * ComposableSingletonsChiefChange7.
 */
package ai.selrira.chief.places.agents

import androidx.compose.runtime.Composable

@JvmField
val ComposableSingletonsChiefChange16: @Composable (@Composable () -> Unit) -> Unit = {
    it()
}
