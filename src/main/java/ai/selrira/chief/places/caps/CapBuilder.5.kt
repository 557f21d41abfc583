package ai.selrira.chief.places.caps

import ai.selrira.chief.client.places.DraftOutcome
import ai.selrira.chief.theme.Chief
import ai.selrira.chief.theme.ChiefType
import ai.selrira.chief.theme.ChiefText
import ai.selrira.chief.theme.Eyebrow
import ai.selrira.chief.theme.PillTone
import ai.selrira.chief.theme.StatePill
import ai.selrira.chief.theme.Tokens
import ai.selrira.chief.theme.chiefCard
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

// Shows the result of a draft build: its problems, its analysis and its dry-run examples.
@Composable
fun DraftResult(outcome: DraftOutcome) {
    val c = Chief.colors
    Column(
        horizontalAlignment = Alignment.Start,
        verticalArrangement = Arrangement.spacedBy(Tokens.Space.s3),
    ) {
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(Tokens.Space.s2),
        ) {
            Eyebrow("What Chief found")
            Spacer(Modifier.weight(1f))
            // The pill follows outcome.ok alone, not whether the error list is empty.
            StatePill(if (outcome.ok) "Clean" else "Errors", if (outcome.ok) PillTone.OK else PillTone.BAD)
        }
        // The version row appears only when a version id exists. Null parts are dropped from meta,
        // so a name and version 3 with no status give "Version X · name · v3".
        outcome.versionId?.let { vid ->
            val meta = listOfNotNull(
                outcome.proxyName,
                outcome.version?.let { "v$it" },
                outcome.status,
            ).joinToString(" · ")
            // This lets the version id be selected and copied.
            SelectionContainer {
                ChiefText(
                    "Version $vid" + if (meta.isEmpty()) "" else " · $meta",
                    ChiefType.mono.at(12f), c.textSecondary,
                )
            }
        }
        for (b in outcome.errors) CapsNote(NoteTone.DANGER, b.words)
        for (b in outcome.warnings) CapsNote(NoteTone.WARNING, b.words)
        outcome.analysis?.let { a ->
            Column(
                Modifier.fillMaxWidth().chiefCard(c).padding(Tokens.Space.s4),
                verticalArrangement = Arrangement.spacedBy(Tokens.Space.s2),
                horizontalAlignment = Alignment.Start,
            ) {
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(Tokens.Space.s2)) {
                    ChiefText("What it does", ChiefType.uiStrong.at(14.5f), c.text, Modifier.weight(1f))
                    // The first letter is capitalised for display. Only "write" gets the warning
                    // tone; every other category is informational.
                    a.category?.let { cat ->
                        StatePill(cat.replaceFirstChar { it.uppercase() }, if (cat == "write") PillTone.WARN else PillTone.INFO)
                    }
                }
                if (a.missingScopes.isNotEmpty()) {
                    CapsNote(NoteTone.WARNING, "Needs a reconnect first: ${a.missingScopes.joinToString(", ")}.")
                }
                for (cap in a.capabilities) {
                    ChiefText("• " + cap, ChiefType.small, c.text)
                }
                ChiefText(
                    "Calls on program line" + (if (a.callLines.size == 1) "" else "s") + " " +
                        a.callLines.joinToString(", ").ifEmpty { "none" } + ". Reads input fields: " +
                        a.inputsRead.joinToString(", ").ifEmpty { "none" } + ".",
                    ChiefType.small, c.textSecondary,
                )
            }
        }
        if (outcome.dryRun.isNotEmpty()) {
            Eyebrow("Dry run of its examples")
            // The card title falls back from the example's own title, to "<operation> example", to
            // a 1-based "Example N"; a third card with neither title nor operation reads "Example
            // 3".
            outcome.dryRun.forEachIndexed { i, dc ->
                DryRunCard(dc, dc.title ?: dc.operation?.let { "$it example" } ?: ("Example ${i + 1}"))
            }
        }
        outcome.askPreview?.let { ap -> CodeBlock("What a destination agent reads from ask", ap, false) }
        outcome.next?.let { ChiefText(it, ChiefType.small, c.textMuted) }
    }
}
