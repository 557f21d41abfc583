package ai.selrira.chief.places.agents

import ai.selrira.chief.client.places.AgentSetupReview
import ai.selrira.chief.contract.pre
import ai.selrira.chief.guard.clickable
import ai.selrira.chief.theme.Chief
import ai.selrira.chief.theme.ChiefText
import ai.selrira.chief.theme.ChiefType
import ai.selrira.chief.theme.ManageList
import ai.selrira.chief.theme.Tokens.Border
import ai.selrira.chief.theme.Tokens.Radius
import ai.selrira.chief.theme.Tokens.Size
import ai.selrira.chief.theme.Tokens.Space
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.rememberTimePickerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.Role
import kotlinx.serialization.json.JsonObject

/** A one-tap suggestion chip. */
@Composable
internal fun StarterChip(label: String, enabled: Boolean, onClick: () -> Unit) {
    // An empty label fails this precondition before anything is drawn.
    pre(label.isNotEmpty()) { "A starter chip with no label is a dead control (README #17)." }

    val colors = Chief.colors
    val shape = RoundedCornerShape(Radius.pill)
    // The outer box holds the minimum touch height and the click, while the pill is drawn on the
    // text, so the tap area can be taller than the visible chip.
    Box(
        modifier = Modifier
            .heightIn(min = Size.target)
            .clickable(enabled = enabled, role = Role.Button, onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        ChiefText(
            text = label,
            style = ChiefType.compact,
            color = colors.text,
            maxLines = 1,
            modifier = Modifier
                .background(colors.surface, shape)
                .border(Border.hairline, colors.line, shape)
                .padding(horizontal = Space.s3, vertical = Space.s1),
        )
    }
}

/** A bare top-bar word action, at least the target size each way. */
@Composable
internal fun TopBarWords(label: String, modifier: Modifier, onClick: () -> Unit) {
    pre(label.isNotEmpty()) { "A top-bar action with no label is a control that reads nothing." }
    // Padding comes after clickable, so the padding is inside the tap area.
    Box(
        modifier = modifier
            .heightIn(min = Size.target)
            .widthIn(min = Size.target)
            .clickable(role = Role.Button, onClick = onClick)
            .padding(horizontal = Space.s2),
        contentAlignment = Alignment.Center,
    ) {
        ChiefText(label, ChiefType.ui, color = Chief.colors.textSecondary, maxLines = 1)
    }
}

// --- Sheets: when it runs ------------------------------------------------------------------

/** When it runs — the schedule choices and a time picker. */
@Composable
internal fun WhenSheet(
    review: AgentSetupReview,
    card: AgentSetupReview.Card,
    onCancel: () -> Unit,
    onChoose: (JsonObject) -> Unit,
) {
    val colors = Chief.colors
    val context = LocalContext.current

    val initial = remember(review.hash) {
        NewAgentWhen.now(review.fields["cadence"])
    }
    // Keyed on review.hash, so a new review resets the choice to its cadence word and drops any
    // unsaved pick.
    var choice by remember(review.hash) {
        // Held, never inferred: the contract's cadence word is the starting choice.
        mutableStateOf(initial.choice)
    }
    val clock = rememberTimePickerState(
        initialHour = initial.hour,
        initialMinute = initial.minute,
        is24Hour = android.text.format.DateFormat.is24HourFormat(context),
    )

    // Time means something only where it is doing something — the two real schedules.
    val timeMatters = choice == "morning" || choice == "weekdays"
    // Save is off whenever the choice is "kept". Otherwise it turns on only when the choice
    // differs from the starting one, or when a time-bearing choice has a changed hour or minute. A
    // time moved under a choice that ignores time does not count.
    val dirty = choice != "kept" &&
        (choice != initial.choice ||
            (timeMatters && (clock.hour != initial.hour || clock.minute != initial.minute)))

    AgentsSheet(dismiss = onCancel) {
        AgentsSheetHeader(title = "When it runs", closeTitle = "Cancel", close = onCancel)

        // A cadence nobody chose is shown as its own row, ahead of the real choices.
        val choices = if (choice == "kept") {
            // The "kept" row is listed only while it is selected; once another choice is tapped
            // the row disappears and cannot be chosen again.
            listOf("kept" to "Chief's choice") + NewAgentWhen.CHOICES
        } else {
            NewAgentWhen.CHOICES
        }
        ManageList(choices) { (value, label) ->
            val picked = choice == value
            Box(
                Modifier
                    .fillMaxWidth()
                    .heightIn(min = Size.target)
                    .clickable(role = Role.Button, onClick = { choice = value }),
                contentAlignment = Alignment.CenterStart,
            ) {
                ChiefText(
                    label,
                    ChiefType.ui,
                    color = if (picked) Chief.colors.accent else Chief.colors.text,
                )
            }
        }

        if (choice == "kept") {
            // With no real choice there is no time to show, so the card's own description of when
            // it runs stands in.
            ChiefText(card.whenRuns, ChiefType.small, color = colors.textSecondary)
        }

        if (timeMatters) {
            // A real time, rendered, never a raw cron field.
            ChiefText("Time", ChiefType.label, color = colors.textMuted)
            Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
                androidx.compose.material3.TimePicker(
                    state = clock,
                    colors = androidx.compose.material3.TimePickerDefaults.colors(
                        clockDialColor = colors.subtle,
                        selectorColor = colors.accent,
                        containerColor = colors.surface,
                        timeSelectorSelectedContainerColor = colors.accentSoft,
                        timeSelectorUnselectedContainerColor = colors.subtle,
                        timeSelectorSelectedContentColor = colors.accentText,
                        timeSelectorUnselectedContentColor = colors.text,
                    ),
                )
            }
        }

        ChiefText(
            text = "It always answers when you message it or @mention it. " +
                "A schedule adds runs of its own.",
            style = ChiefType.small,
            color = colors.textSecondary,
        )

        SaveCancel(
            saveEnabled = dirty,
            onCancel = onCancel,
            onSave = {
                if (choice != "kept") {
                    onChoose(
                        JsonObject(
                            mapOf(
                                "cadence" to NewAgentWhen.cadence(choice, clock.hour, clock.minute),
                            ),
                        ),
                    )
                }
            },
        )
    }
}
