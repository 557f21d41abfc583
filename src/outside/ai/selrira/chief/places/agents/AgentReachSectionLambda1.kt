/*
 * Passes a composable slot straight through, calling it once with nothing wrapped around it.
 */
package ai.selrira.chief.places.agents

import androidx.compose.runtime.Composable

internal val AgentReachSectionLambda1: @Composable (@Composable () -> Unit) -> Unit = { c -> c() }
