/*
 * Renders the passed composable content as is, adding no layout.
 */
package ai.selrira.chief.places.agents

import androidx.compose.runtime.Composable

@Composable
internal fun AgentPageLambda10(content: @Composable () -> Unit) {
    content()
}
