package ai.selrira.chief.places.caps

import ai.selrira.chief.client.places.BehaviorTrace
import ai.selrira.chief.client.places.BuilderJson
import ai.selrira.chief.client.places.Verification
import ai.selrira.chief.theme.Chief
import ai.selrira.chief.theme.ChiefText
import ai.selrira.chief.theme.ChiefType
import ai.selrira.chief.theme.PillTone
import ai.selrira.chief.theme.StatePill
import ai.selrira.chief.theme.Tokens
import ai.selrira.chief.theme.chiefCard
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

/**
 * Shows one behavior trace: id, pass/fail pill, optional clock, problems, expandable steps and
 * intended effects.
 */
@Composable
fun TraceCard(trace: BehaviorTrace) {
    val colors = Chief.colors
    val space = Tokens.Space
    val type = ChiefType
    Column(
        modifier = Modifier.fillMaxWidth().chiefCard(colors).padding(space.s3),
        verticalArrangement = Arrangement.spacedBy(space.s2),
    ) {
        Row(horizontalArrangement = Arrangement.spacedBy(space.s2), verticalAlignment = Alignment.CenterVertically) {
            // The weighted id takes the row's spare width, which leaves the pill its own room.
            ChiefText(trace.id, type.mono, colors.text, Modifier.weight(1f), 2)
            StatePill(if (trace.ok) "OK" else "Failed", if (trace.ok) PillTone.OK else PillTone.BAD)
        }
        trace.now?.let { ChiefText("Clock $it", type.small, colors.textMuted) }
        trace.problems.forEach { CapsNote(NoteTone.DANGER, it) }
        // Each step's expanded flag is remembered per trace id and step, so a changed trace or
        // step starts collapsed again instead of inheriting another row's state.
        trace.steps.forEach { step ->
            var expanded by remember(trace.id, step) { mutableStateOf(false) }
            Disclosure(
                "${step.operation} · ${if (step.assertionOk) "assertion passed" else "assertion failed"}",
                expanded,
                { expanded = !expanded },
            )
            // Assertion message, input and outcome show only while the step is expanded.
            if (expanded) {
                step.assertionMessage?.let { ChiefText(it, type.small, colors.textSecondary) }
                Mono("input ${BuilderJson.line(step.input)}")
                CodeBlock("Outcome", BuilderJson.pretty(step.outcome))
            }
        }
        // Intended effects render one per line, and the block is skipped when the list is empty.
        if (trace.intendedEffects.isNotEmpty()) {
            CodeBlock(
                "Intended effects",
                trace.intendedEffects.joinToString("\n") { BuilderJson.line(it) },
                false,
            )
        }
    }
}

/**
 * Summarizes a verification run, then lists each trace as a card.
 */
@Composable
fun VerificationView(verification: Verification) {
    val colors = Chief.colors
    val space = Tokens.Space
    val type = ChiefType
    Column(verticalArrangement = Arrangement.spacedBy(space.s2)) {
        Row(horizontalArrangement = Arrangement.spacedBy(space.s2), verticalAlignment = Alignment.CenterVertically) {
            ChiefText("Behavior checks", type.uiStrong.at(14f), colors.text, modifier = Modifier.weight(1f))
            StatePill(if (verification.ok) "All held" else "Failed", if (verification.ok) PillTone.OK else PillTone.BAD)
        }
        // The "Checked" line appears only when at least one of version, spec hash or execution id
        // is present; the hash and execution id are cut to their first 16 characters.
        listOfNotNull(
            verification.versionId?.let { "version $it" },
            verification.specHash?.let { "spec hash ${it.take(16)}" },
            verification.executionId?.let { "execution ${it.take(16)}" },
        ).takeIf { it.isNotEmpty() }?.let { details ->
            SelectionContainer {
                ChiefText(
                    "Checked ${details.joinToString(" · ")}",
                    type.mono.at(12f),
                    colors.textSecondary,
                )
            }
        }
        if (verification.coverage.isNotEmpty()) {
            ChiefText("Coverage: ${verification.coverage.joinToString(", ")}", type.small, colors.textSecondary)
        }
        if (verification.dependencies.isNotEmpty()) {
            ChiefText(
                "Caps it called: ${verification.dependencies.joinToString("; ")}",
                type.small,
                colors.textSecondary,
            )
        }
        verification.work?.let { ChiefText("Work: $it", type.small, colors.textMuted) }
        // This note is always shown, whether or not the checks held.
        ChiefText("These are intended effects; no provider effects occurred.", type.small, colors.textMuted)
        verification.traces.forEach { TraceCard(it) }
    }
}
