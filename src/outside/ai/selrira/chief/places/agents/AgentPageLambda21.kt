/*
 * Invokes the given composable content directly, with no wrapper or state.
 */
package ai.selrira.chief.places.agents

import androidx.compose.runtime.Composable

@Composable
internal fun AgentPageLambda21(content: @Composable () -> Unit) {
    content()
}
