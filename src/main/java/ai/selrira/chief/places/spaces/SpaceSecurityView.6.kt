package ai.selrira.chief.places.spaces

import ai.selrira.chief.client.places.SecurityGroup
import ai.selrira.chief.client.places.SecurityUnapplied
import ai.selrira.chief.guard.semantics
import ai.selrira.chief.theme.ButtonKind
import ai.selrira.chief.theme.Chief
import ai.selrira.chief.theme.ChiefButton
import ai.selrira.chief.theme.ChiefText
import ai.selrira.chief.theme.ChiefType
import ai.selrira.chief.theme.Tokens
import ai.selrira.chief.theme.chiefCard
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.heading
import kotlinx.coroutines.launch

/** Card for a space whose settings weren't all applied: what's off, and two actions on it. */
@Composable
internal fun SecurityUnappliedCard(
    spaces: SpacesModel,
    space: String,
    unapplied: SecurityUnapplied,
) {
    val colors = Chief.colors
    val security = spaces.security
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .chiefCard(colors, paper = true)
            .padding(Tokens.Space.s4),
        verticalArrangement = Arrangement.spacedBy(Tokens.Space.s2),
        horizontalAlignment = Alignment.Start,
    ) {
        ChiefText(
            "${unapplied.name} wasn't all applied.",
            ChiefType.uiStrong.at(15f),
            colors.text,
            modifier = Modifier.semantics { heading() },
        )
        ChiefText(
            "This space exists, and its settings aren't what you chose.",
            ChiefType.small.at(13.5f),
            colors.textSecondary,
        )
        // Each entry is shown as its own line. An empty list leaves just the heading and the
        // summary sentence.
        unapplied.items.forEach { line ->
            ChiefText(line, ChiefType.small.at(13.5f), colors.textSecondary)
        }
        FlowRow(
            horizontalArrangement = Arrangement.spacedBy(Tokens.Space.s2),
            verticalArrangement = Arrangement.spacedBy(Tokens.Space.s1),
        ) {
            // Both actions are disabled while `security.acting` is set, so these buttons cannot
            // start a second one while one is still running. The work is launched on the model's
            // scope, not a composition scope.
            ChiefButton(
                onClick = { spaces.scope.launch { applyUnappliedSettings(security, space, unapplied, spaces) } },
                small = true,
                enabled = !security.acting,
            ) {
                ChiefText("Try again", ChiefType.uiStrong, Chief.colors.text)
            }
            // Dismiss does not pass `unapplied`. It goes through `applySpaceSettings` for the
            // whole space, unlike Try again.
            ChiefButton(
                onClick = { spaces.scope.launch { applySpaceSettings(security, space, spaces) } },
                kind = ButtonKind.QUIET,
                small = true,
                enabled = !security.acting,
            ) {
                ChiefText("Dismiss", ChiefType.uiStrong, Chief.colors.text)
            }
        }
    }
}

/**
 * A section of the space's settings: a quiet label, an optional note,
 * and the card of its rows.
 */
@Composable
private fun SettingsGroup(
    model: SpacesModel,
    spaceName: String,
    group: SecurityGroup,
) {
    val colors = Chief.colors
    Column(
        verticalArrangement = Arrangement.spacedBy(Tokens.Space.s2),
        horizontalAlignment = Alignment.Start,
    ) {
        ChiefText(
            group.title,
            ChiefType.label,
            colors.textMuted,
            modifier = Modifier.semantics { heading() },
        )
        // A null note takes no space in the column.
        group.note?.let { note ->
            ChiefText(note, ChiefType.small.at(13f), colors.textSecondary)
        }
        // A group with no rows gets no card at all, only its label and note.
        if (group.rows.isNotEmpty()) {
            Column(
                modifier = Modifier.fillMaxWidth().chiefCard(colors),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                // When the group carries an ask-each-time row, the "acts"
                // row is left out; otherwise every row shows.
                val shownRows = if (group.rows.any { it.id in ASKS_EACH_TIME_ROWS }) {
                    // This removes every row with id "acts", so duplicates are dropped too. If
                    // there is no such row, the list is unchanged.
                    group.rows.filterNot { it.id == "acts" }
                } else {
                    group.rows
                }
                // Hairlines go only between rows, so three rows get two dividers and a single row
                // gets none.
                shownRows.forEachIndexed { index, row ->
                    if (index > 0) {
                        Box(
                            Modifier
                                .fillMaxWidth()
                                .height(Tokens.Border.hairline)
                                .background(colors.line),
                        )
                    }
                    SettingRow(model, spaceName, row)
                }
            }
        }
    }
}

/** Row ids whose presence hides the "acts" row. */
private val ASKS_EACH_TIME_ROWS = setOf("start_work", "send", "spend_delete_access")
