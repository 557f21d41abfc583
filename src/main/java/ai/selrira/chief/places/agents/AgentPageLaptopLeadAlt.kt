/*
 * Draws the same LAPTOP-icon Lead as AgentPageLaptopLead, under its own name.
 */
package ai.selrira.chief.places.agents

import ai.selrira.chief.places.spaces.Lead
import ai.selrira.chief.theme.ChiefIcon
import androidx.compose.runtime.Composable

val AgentPageLaptopLeadAlt: @Composable () -> Unit = { Lead(ChiefIcon.LAPTOP) }
