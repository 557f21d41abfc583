/*
 * Renders the filing chooser: a label row under a stretch opens a sheet, and the sheet edits a
 * FilingChoice draft before sending it as a FilingCall. The sheet keeps the draft, a sending flag
 * and a problem message in remembered state keyed by the burst's key. Each check row or radio row
 * replaces the draft with the result of tick, tickNone or moving, so every draft the sheet shows
 * has passed FilingChoice's invariant. Move builds the call from the draft and runs send on the
 * caller's coroutine scope. On success the sheet closes and hands the returned summary to done; on
 * a ChiefError it stays open and shows the message.
 */
package ai.selrira.chief.places.filing

import ai.selrira.chief.client.ChiefError
import ai.selrira.chief.client.places.BurstRow
import ai.selrira.chief.client.places.FilingProject
import ai.selrira.chief.contract.pre
import ai.selrira.chief.guard.Checkbox
import ai.selrira.chief.guard.RadioButton
import ai.selrira.chief.guard.clearAndSetSemantics
import ai.selrira.chief.guard.clickable
import ai.selrira.chief.guard.selectable
import ai.selrira.chief.guard.semantics
import ai.selrira.chief.guard.toggleable
import ai.selrira.chief.places.chat.ChatNote
import ai.selrira.chief.places.chat.NoteTone
import ai.selrira.chief.theme.ButtonKind
import ai.selrira.chief.theme.Chief
import ai.selrira.chief.theme.ChiefButton
import ai.selrira.chief.theme.ChiefIcon
import ai.selrira.chief.theme.ChiefIconView
import ai.selrira.chief.theme.ChiefSheet
import ai.selrira.chief.theme.ChiefText
import ai.selrira.chief.theme.ChiefType
import ai.selrira.chief.theme.Eyebrow
import ai.selrira.chief.theme.Tokens
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.CheckboxDefaults
import androidx.compose.material3.RadioButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * The label beneath a stretch; tapping anywhere on the row opens the filing sheet.
 */
@Composable
fun FilingLabelRow(
    words: String,
    open: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // The same rule FilingLabel keeps for its words.
    pre(words.isNotEmpty()) { "a label says where the stretch is filed" }
    val colors = Chief.colors
    // This spoken form becomes the row's only content description, because the inner row clears
    // its children's semantics.
    val spoken = FilingWords.spoken(words)
    Row(
        modifier = modifier
            .fillMaxWidth()
            .heightIn(min = Tokens.Size.target)
            .clickable(role = Role.Button, onClick = open)
            .semantics { contentDescription = spoken },
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start,
    ) {
        // Clearing with an empty block hides the icon, the words and "Move…" from accessibility
        // services, so the row is announced once as a button with the spoken words.
        Row(
            modifier = Modifier.clearAndSetSemantics {},
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(Tokens.Space.s2),
        ) {
            ChiefIconView(ChiefIcon.FOLDER, colors.textSecondary, size = 14.dp)
            // The weight without fill lets long words shrink to two lines to make room for
            // "Move…", but short words don't stretch, so "Move…" sits right after them.
            ChiefText(
                text = words,
                style = ChiefType.small,
                color = colors.textSecondary,
                maxLines = 2,
                modifier = Modifier.weight(1f, fill = false),
            )
            ChiefText(
                text = "Move…",
                style = ChiefType.small,
                color = colors.accentText,
                maxLines = 1,
                modifier = Modifier.padding(start = Tokens.Space.s2),
            )
        }
    }
}

/**
 * A project row as a real checkbox: the whole row toggles with the Checkbox role.
 */
@Composable
fun FilingCheckRow(
    words: String,
    checked: Boolean,
    enabled: Boolean = true,
    toggle: () -> Unit,
) {
    // An unnamed row would give the checkbox nothing to be read by.
    pre(words.isNotEmpty()) { "a row is named" }
    val colors = Chief.colors
    // The whole row is the toggle target with the Checkbox role; onValueChange ignores the new
    // value because toggle computes the next state from the caller's draft.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = Tokens.Size.target)
            .toggleable(
                value = checked,
                enabled = enabled,
                role = Role.Checkbox,
                onValueChange = { toggle() },
            ),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(Tokens.Space.s3),
    ) {
        // The row owns the toggle, so the checkbox takes no callback of its own.
        Checkbox(
            checked = checked,
            onCheckedChange = null,
            enabled = enabled,
            colors = CheckboxDefaults.colors(checkedColor = colors.accent),
        )
        // Disabled rows dim to textMuted, which is how the sheet shows that editing is paused
        // while a move is sent.
        ChiefText(
            text = words,
            style = ChiefType.ui,
            color = if (enabled) colors.text else colors.textMuted,
        )
    }
}

/** A scope row as a real radio button: the whole row selects with the RadioButton role. */
@Composable
fun FilingChoiceRow(
    words: String,
    detail: String?,
    selected: Boolean,
    enabled: Boolean = true,
    choose: () -> Unit,
) {
    pre(words.isNotEmpty()) { "a choice is named" }
    val colors = Chief.colors
    // A tap on an already selected row still calls choose; with moving, that leaves whole as it
    // was.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = Tokens.Size.target)
            .selectable(
                selected = selected,
                enabled = enabled,
                role = Role.RadioButton,
                onClick = choose,
            ),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(Tokens.Space.s3),
    ) {
        // As in FilingCheckRow, the row owns the selection, so the radio button takes no callback.
        RadioButton(
            selected = selected,
            onClick = null,
            enabled = enabled,
            colors = RadioButtonDefaults.colors(selectedColor = colors.accent),
        )
        // Taking the remaining width lets a long detail wrap beneath the words instead of pushing
        // the row sideways.
        Column(
            modifier = Modifier
                .weight(1f)
                .padding(vertical = Tokens.Space.s1),
            verticalArrangement = Arrangement.spacedBy(2.dp),
        ) {
            ChiefText(
                text = words,
                style = ChiefType.ui,
                color = if (enabled) colors.text else colors.textMuted,
            )
            // A null detail shows the words alone.
            if (detail != null) {
                ChiefText(
                    text = detail,
                    style = ChiefType.small,
                    color = colors.textSecondary,
                )
            }
        }
    }
}

/**
 * The sheet behind the label: picks the projects and the scope, then sends the move.
 */
@Composable
fun FilingChooserSheet(
    burst: BurstRow,
    projects: List<FilingProject>,
    scope: CoroutineScope,
    send: suspend (FilingCall) -> String,
    close: () -> Unit,
    done: (String) -> Unit,
) {
    // FilingChoice.of keeps the same rule for the ids; duplicate ids would also make two rows
    // share one checked state.
    pre(projects.map { it.id }.toSet().size == projects.size) { "each tracked project once" }
    // Keyed by the burst's key, so a different burst rebuilds the draft from its filed call, while
    // recompositions for the same burst keep the gesture in progress. A change to projects alone
    // does not rebuild it.
    var choice by remember(burst.key) {
        mutableStateOf(FilingChoice.of(burst, projects.map { it.id }))
    }
    // While true, every row and the Move button are disabled, so neither the draft nor a second
    // send can start mid-flight. Cancel stays enabled.
    var sending by remember(burst.key) { mutableStateOf(false) }
    // Holds the last failure's message; starting a new move clears it.
    var problem by remember(burst.key) { mutableStateOf<String?>(null) }
    // The call is built from the draft before the launch, so what is sent is fixed at the tap.
    // choice.call requires ready, which the Move button's enabled state ensures. The trailing Unit
    // gives the lambda the () -> Unit type onClick expects, instead of the launched Job.
    val move = {
        val call = choice.call(burst)
        sending = true
        problem = null
        scope.launch {
            try {
                // Close comes before done, so done runs after the sheet has been dismissed.
                val summary = send(call)
                close()
                done(summary)
            } catch (e: ChiefError) {
                // The sheet stays open and shows why the move failed.
                problem = e.message
            } finally {
                // Reset on success and on failure alike, so the rows come back enabled when the
                // sheet stays open with a problem.
                sending = false
            }
        }
        Unit
    }
    // The subtitle appears only when FilingWords.chiefFiled says so. Dismissing the sheet calls
    // close, as Cancel does.
    ChiefSheet(
        title = "File under…",
        subtitle = if (FilingWords.chiefFiled(burst)) "Chief filed this; you can change it." else null,
        onDismiss = close,
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = Tokens.Space.s5),
            verticalArrangement = Arrangement.spacedBy(Tokens.Space.s1),
        ) {
            Eyebrow("Projects", modifier = Modifier.padding(top = Tokens.Space.s2))
            // One row per project, in the given order, checked by id. Once ten are ticked, tapping
            // an unticked row returns the same draft, so nothing changes although the row stays
            // enabled.
            for (project in projects) {
                val name = project.name
                FilingCheckRow(
                    words = name,
                    checked = choice.ticked.contains(project.id),
                    enabled = !sending,
                ) { choice = choice.tick(project.id) }
            }
            // tickNone clears the ticks, and ticking a project clears Not project work, so this
            // row and the project rows are never checked together.
            FilingCheckRow(
                words = "Not project work",
                checked = choice.none,
                enabled = !sending,
                toggle = { choice = choice.tickNone() },
            )
            Eyebrow("What moves", modifier = Modifier.padding(top = Tokens.Space.s4))
            // The two radio rows mirror choice.whole. moving changes only the scope and keeps the
            // ticks; call later resolves it to the burst's key or its conversation scope.
            FilingChoiceRow(
                words = "This stretch",
                detail = FilingWords.stretch(burst),
                selected = !choice.whole,
                enabled = !sending,
            ) { choice = choice.moving(moveWhole = false) }
            FilingChoiceRow(
                words = "The whole conversation",
                detail = "Its stretches now and later. A stretch you filed on its own keeps its choice.",
                selected = choice.whole,
                enabled = !sending,
            ) { choice = choice.moving(moveWhole = true) }
            // The local copy lets the null check smart-cast, which the delegated state property
            // can't do.
            val problem = problem
            if (problem != null) {
                ChatNote(
                    words = problem,
                    tone = NoteTone.BAD,
                    modifier = Modifier.padding(top = Tokens.Space.s2),
                )
            }
            Row(
                modifier = Modifier.padding(top = Tokens.Space.s4),
                horizontalArrangement = Arrangement.spacedBy(Tokens.Space.s2),
                verticalAlignment = Alignment.Top,
            ) {
                // Requiring ready here is what keeps choice.call's precondition from failing when
                // move runs.
                ChiefButton(
                    kind = ButtonKind.PRIMARY,
                    enabled = choice.ready && !sending,
                    onClick = move,
                ) { Text("Move") }
                // Cancel closes without sending. A send already launched keeps running on the
                // caller's scope and still calls close and done when it finishes.
                ChiefButton(
                    kind = ButtonKind.SECONDARY,
                    onClick = close,
                ) { Text("Cancel") }
            }
        }
    }
}
