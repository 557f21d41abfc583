/*
 * Calls the given composable slot once and adds no layout around it.
 */
package ai.selrira.chief.places.agents

import androidx.compose.runtime.Composable

internal val AgentPageLambda9: @Composable (@Composable () -> Unit) -> Unit = { c -> c() }
