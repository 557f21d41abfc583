/*
 * Renders the passed composable content as is, adding no layout.
 */
package ai.selrira.chief.places.agents

import androidx.compose.runtime.Composable

@Composable
internal fun AgentPageLambda24(content: @Composable () -> Unit) {
    content()
}
