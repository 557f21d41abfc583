package ai.selrira.chief.places.agents

import ai.selrira.chief.client.places.ComputerSandbox
import ai.selrira.chief.contract.pre
import ai.selrira.chief.theme.Chief
import ai.selrira.chief.theme.ChiefText
import ai.selrira.chief.theme.ChiefType
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.unit.dp

// This file holds part of the agents computer page: the card that lists the
// sandboxed runs and the agents lent out from each sandbox.
@Composable
fun SandboxedRuns(sandbox: ComputerSandbox, name: String) {
    // A blank name is rejected before anything is drawn.
    pre(name.isNotEmpty()) { "a computer, by name" }
    val colors = Chief.colors
    AgentsGroupLabel("Sandboxed runs")
    AgentsCard {
        ChiefText(ComputerWords.sandbox(sandbox, name), ChiefType.small, colors.textSecondary)
        // The hint shows only when the sandbox is available, so an unavailable sandbox with
        // nothing lent shows just the summary line above.
        if (sandbox.lent.isEmpty() && sandbox.available) {
            ChiefText(
                "Nothing is lent from here, sandboxed, yet. Add an agent to a space " +
                    "at Full computer to lend it.",
                ChiefType.small, colors.textMuted,
            )
        }
        // Each lent agent gets its own column, with its label above its lending text, 2dp apart.
        sandbox.lent.forEach { agent ->
            Column(
                verticalArrangement = Arrangement.spacedBy(2.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                ChiefText(agent.label, ChiefType.compact, colors.text)
                ChiefText(ComputerWords.lent(agent), ChiefType.small, colors.textSecondary)
            }
        }
    }
}
