/*
 * Draws a Lead with the LAPTOP icon as a parameterless composable lambda.
 */
package ai.selrira.chief.places.agents

import ai.selrira.chief.places.spaces.Lead
import ai.selrira.chief.theme.ChiefIcon
import androidx.compose.runtime.Composable

val AgentPageLaptopLead: @Composable () -> Unit = { Lead(ChiefIcon.LAPTOP) }
