package ai.selrira.chief.places.spaces

import ai.selrira.chief.client.places.SpaceAgentChoice
import ai.selrira.chief.client.places.SpaceAgentLevels
import ai.selrira.chief.client.places.SpaceSystemLevel
import ai.selrira.chief.guard.semantics
import ai.selrira.chief.places.chat.ChatNote
import ai.selrira.chief.places.chat.NoteTone
import ai.selrira.chief.theme.ButtonKind
import ai.selrira.chief.theme.Chief
import ai.selrira.chief.theme.ChiefButton
import ai.selrira.chief.theme.ChiefText
import ai.selrira.chief.theme.ChiefType
import ai.selrira.chief.theme.Tokens
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.heading

// Page for switching a system level to "full": picks how long it stays on.
@Composable
fun SystemFullPage(
    spaces: SpacesModel,
    levels: SpaceAgentLevels,
    agent: SpaceAgentChoice,
    system: SpaceSystemLevel,
    back: () -> Unit,
) {
    val colors = Chief.colors
    val wasFull = system.level == "full"
    // When already full, offer keeping the current end date first.
    val durationChoices = buildList {
        if (wasFull) {
            // take(10) keeps the first ten characters of fullUntil, e.g. the date part of an
            // ISO-8601 timestamp; null reads as open-ended.
            val prior = system.fullUntil?.take(10)?.let { "until $it" } ?: "until you turn it off"
            // A null value stands for keeping the current end date, so duration.value is null when
            // this row is picked.
            add("Keep it: $prior" to null)
        }
        add("For 7 days" to "week")
        add("Until I turn it off" to "off")
    }
    // Keyed on agent.agent, so the chosen duration resets when the page shows a different agent.
    val duration = remember(agent.agent) {
        // Preselects the null "Keep it" row when already full, otherwise "For 7 days"; a fresh
        // switch to full never starts with null.
        mutableStateOf<String?>(if (wasFull) null else "week")
    }
    val intent = remember(agent.agent) { mutableStateOf<String?>(null) }
    // Keyed on the intent state object, so rememberOwnHands gets the same callback across
    // recompositions.
    val recordIntent = remember(intent) { { line: String -> intent.value = line } }
    val bind = rememberOwnHands(recordIntent)

    Column(
        Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(Tokens.Space.s3),
        horizontalAlignment = Alignment.Start,
    ) {
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
            ChiefButton(back, ButtonKind.QUIET, true) {
                ChiefText("Back", ChiefType.uiStrong, Chief.colors.text)
            }
            ChiefText(
                LevelChoiceWords.systemFullTitle(agent.name),
                ChiefType.uiStrong.at(16f),
                colors.text,
                Modifier
                    .weight(1f)
                    .padding(start = Tokens.Space.s2)
                    .semantics { heading() },
                maxLines = 2,
            )
        }
        // Null or blank warnings show nothing.
        if (!system.fullWarning.isNullOrBlank()) {
            ChatNote(system.fullWarning, NoteTone.WARN)
        }
        if (!system.reachNote.isNullOrBlank()) {
            ChiefText(system.reachNote, ChiefType.small, colors.textSecondary)
        }
        SpaceSectionLabel("How long")
        durationChoices.forEach { (label, value) ->
            ChoiceRow(
                label = label,
                null,
                selected = duration.value == value,
                onSelect = { duration.value = value },
            )
        }
        // Shows the last line passed to recordIntent, if any.
        intent.value?.let { line -> ChatNote(line, NoteTone.WARN) }
        ChiefButton(
            onClick = { bind(agent.agent) { handle -> turnOnLevel(spaces, levels, agent, system, "full", duration.value, handle, back) } },
            kind = ButtonKind.PRIMARY,
            wide = true,
            enabled = !spaces.acting,
        ) {
            ChiefText("Turn it on", ChiefType.uiStrong, Chief.colors.text)
        }
    }
}
