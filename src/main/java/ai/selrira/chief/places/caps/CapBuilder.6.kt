package ai.selrira.chief.places.caps

import ai.selrira.chief.client.places.BuilderJson
import ai.selrira.chief.client.places.CapProgram
import ai.selrira.chief.client.places.DryRunCase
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
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

@Composable
internal fun DryRunCard(drc: DryRunCase, title: String) {
    val c = Chief.colors
    Column(
        modifier = Modifier.fillMaxWidth().chiefCard(c).padding(Tokens.Space.s3),
        verticalArrangement = Arrangement.spacedBy(Tokens.Space.s2),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(Tokens.Space.s2)) {
            // The title takes the remaining width, keeping the pill at the row's end.
            ChiefText(title, ChiefType.uiStrong.at(14f), c.text, modifier = Modifier.weight(1f), maxLines = 2)
            StatePill(if (drc.ok) "OK" else "Failed", if (drc.ok) PillTone.OK else PillTone.BAD)
        }
        Mono("input ${BuilderJson.line(drc.input)}")
        // With no calls, a note stands in so the list does not look missing.
        if (drc.calls.isEmpty()) ChiefText("It made no calls.", ChiefType.small, c.textMuted)
        drc.calls.forEach { call -> Mono(CapBuilderWords.call(call)) }
        // A passing case with no result still gets a "result null" line, so every passing case
        // shows a result line and every failing case an error line.
        if (drc.ok) Mono("result ${drc.result?.let { BuilderJson.line(it, 2000) } ?: "null"}")
        else Mono("error ${drc.error ?: "it failed"}")
        drc.memory?.let { Mono("memory ${BuilderJson.line(it)}") }
    }
}

// Shows a built program: its version facts, connections, called caps, manifest and source.
@Composable
fun ProgramView(program: CapProgram) {
    val c = Chief.colors
    Column(verticalArrangement = Arrangement.spacedBy(Tokens.Space.s3)) {
        // listOfNotNull drops a missing spec hash or template, so the joined line never has empty
        // parts between the dots. The version is always first.
        val facts = listOfNotNull(
            "Version ${program.versionId}",
            program.specHash?.let { "spec hash ${it.take(16)}" },
            program.template?.let { "from the template $it" },
        )
        SelectionContainer {
            ChiefText(facts.joinToString(" · "), ChiefType.mono.at(12f), c.textSecondary)
        }
        if (program.bindings.isNotEmpty()) {
            ChiefText(
                "Connections: " + program.bindings.entries.joinToString(", ") { (k, a) -> "$k to $a" },
                ChiefType.small,
                c.textSecondary,
            )
        }
        if (program.dependencies.isNotEmpty()) {
            ChiefText("Caps it calls: ${program.dependencies.joinToString("; ")}", ChiefType.small, c.textSecondary)
        }
        CodeBlock("Manifest", BuilderJson.pretty(program.manifest))
        // Empty source shows a placeholder instead of a blank block.
        CodeBlock("Program", program.source.ifEmpty { "(no program)" })
    }
}
