/*
 * Compose UI for a bottom sheet that edits one conversation's Chief settings, held in a
 * ChatYourChief object. The sheet loads the settings once for the conversation, shows progress or
 * a retry note depending on the load state, and renders the form in every state. Each form control
 * writes the user's choice straight into a mutable property on that same object. Save runs
 * chief.save in a coroutine and closes the sheet only if it returns true. All controls except the
 * free-text field are disabled until loading has finished, and again while a save is in progress.
 */
package ai.selrira.chief.places.chat

import ai.selrira.chief.client.ChiefApi
import ai.selrira.chief.client.places.Machine
import ai.selrira.chief.guard.DropdownMenuItem
import ai.selrira.chief.guard.LaunchedEffect
import ai.selrira.chief.guard.ModalBottomSheet
import ai.selrira.chief.guard.Switch
import ai.selrira.chief.guard.clickable
import ai.selrira.chief.guard.rememberCoroutineScope
import ai.selrira.chief.guard.semantics
import ai.selrira.chief.theme.ButtonKind
import ai.selrira.chief.theme.ButtonText
import ai.selrira.chief.theme.Chief
import ai.selrira.chief.theme.ChiefButton
import ai.selrira.chief.theme.ChiefField
import ai.selrira.chief.theme.ChiefText
import ai.selrira.chief.theme.ChiefType
import ai.selrira.chief.theme.Eyebrow
import ai.selrira.chief.theme.Tokens
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch

/**
 * The chat screen's sheet for this conversation's Chief: loads its
 * settings once, then shows [ChatYourChiefForm] between Cancel and
 * Save.
 */
@Composable
fun ChatYourChiefSheet(
    chief: ChatYourChief,
    api: ChiefApi,
    machines: List<Machine>,
    done: () -> Unit,
) {
    val colors = Chief.colors
    // This scope is tied to the sheet's composition, so a save or retry still running when the
    // sheet leaves composition is cancelled with it.
    val scope = rememberCoroutineScope()

    // The effect restarts when conversationId changes or the sheet re-enters composition. Because
    // of the Idle check, a chief that is already loading, loaded or failed is not reloaded here; a
    // failure is retried only through the note's Try again action.
    LaunchedEffect(chief.conversationId) {
        if (chief.state is ChatYourChief.LoadState.Idle) chief.load(api)
    }

    // Dismissing by swipe or by tapping outside calls done, just as Cancel does, without saving.
    // skipPartiallyExpanded makes the sheet open fully rather than stopping at half height.
    ModalBottomSheet(
        onDismissRequest = done,
        sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
        containerColor = colors.bg,
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .verticalScroll(rememberScrollState())
                .padding(Tokens.Space.s5),
            verticalArrangement = Arrangement.spacedBy(Tokens.Space.s5),
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // Cancel is disabled while chief.saving is true, so the sheet cannot be closed
                // through this button in the middle of a save.
                ChiefButton(onClick = done, kind = ButtonKind.QUIET, true, enabled = !chief.saving) { ButtonText("Cancel") }
                ChiefText(
                    text = "Where it answers from",
                    style = ChiefType.heading.at(18f),
                    color = colors.text,
                    modifier = Modifier.weight(1f).padding(horizontal = Tokens.Space.s2),
                )
                // enabled follows chief.canSave. If save returns false, done is not called and the
                // sheet stays open with the user's edits intact; the label reads "Saving…" while
                // chief.saving is set.
                ChiefButton(
                    onClick = { scope.launch { if (chief.save(api)) done() } },
                    kind = ButtonKind.PRIMARY,
                    true,
                    enabled = chief.canSave,
                ) { ButtonText(if (chief.saving) "Saving…" else "Save") }
            }

            // Loaded adds nothing above the form. The retry action calls load directly, bypassing
            // the Idle check used by the launch effect.
            when (val state = chief.state) {
                is ChatYourChief.LoadState.Idle, is ChatYourChief.LoadState.Loading ->
                    ChatProgress("Reading your Chief's settings here…")
                is ChatYourChief.LoadState.Failed -> ChatNote(
                    words = state.words,
                    tone = NoteTone.WARN,
                    action = "Try again",
                    onAction = { scope.launch { chief.load(api) } },
                )
                is ChatYourChief.LoadState.Loaded -> Unit
            }

            // The form is rendered in all four load states, but the controls that take the form's
            // enabled flag stay inert until the state is Loaded.
            ChatYourChiefForm(chief = chief, machines = machines)
        }
    }
}

/**
 * Lays out the four settings groups, with each control bound to one ChatYourChief property and
 * writing changes straight back to it. chief.error, when present, is shown at the end.
 */
@Composable
internal fun ChatYourChiefForm(chief: ChatYourChief, machines: List<Machine>) {
    val colors = Chief.colors
    // This single gate is shared by the toggles, the machine picker and both segment rows. With
    // state Loading, or with saving true, none of them respond.
    val enabled = chief.state is ChatYourChief.LoadState.Loaded && !chief.saving

    Column(verticalArrangement = Arrangement.spacedBy(Tokens.Space.s5)) {
        Toggle(
            label = "Follow along",
            description = "Reads every message here and joins in openly when it can help.",
            checked = chief.follow,
            enabled = enabled,
            onCheckedChange = { chief.follow = it },
        )

        Section("Automatic answers") {
            Toggle(
                label = "Answer ${chief.counterpart}'s messages here automatically",
                description = null,
                checked = chief.automatic,
                enabled = enabled,
                onCheckedChange = { chief.automatic = it },
            )

            MachinePicker(chief = chief, machines = machines, enabled = enabled)

            // readiness is recomputed from the current machine list on every recomposition, so it
            // follows both the picker choice and changes to the list.
            ChiefText(
                text = chief.readiness(machines),
                style = ChiefType.small,
                color = colors.textSecondary,
            )
            ChiefText(
                text = "Chief needs to stay open on the answering Mac.",
                style = ChiefType.small,
                color = colors.textMuted,
            )
        }

        Section("When ${chief.counterpart}'s Chief hands you work") {
            Segments(
                segments = listOf("Ask me each time" to false, "Take it on" to true),
                selected = chief.takeOn,
                enabled = enabled,
            ) { chief.takeOn = it }

            // Only asked for when the answer is yes.
            if (chief.takeOn) {
                // The field takes no enabled argument, so it stays editable in every state. Input
                // is cut to its first 10,000 characters; for example, pasting 12,000 characters
                // stores only the first 10,000.
                ChiefField(
                    value = chief.words,
                    onValueChange = { chief.words = it.take(10_000) },
                    label = "What your Chief may take on, in your words",
                    modifier = Modifier.fillMaxWidth(),
                    singleLine = false,
                    style = ChiefType.small,
                )
            }
        }

        Section("Applies to") {
            Segments(
                segments = listOf(
                    "This conversation" to ChatYourChief.Scope.CONVERSATION,
                    "All my conversations" to ChatYourChief.Scope.ALL,
                ),
                selected = chief.scope,
                enabled = enabled,
            ) { chief.scope = it }

            ChiefText(
                text = chief.recorded,
                style = ChiefType.small,
                color = colors.textSecondary,
            )
        }

        // The error note uses the BAD tone and appears only while chief.error is non-null.
        chief.error?.let { ChatNote(it, NoteTone.BAD) }
    }
}

/** Picks which of this account's computers answers automatically, or
 *  the default one, through [ChatYourChief.deviceId]. */
@Composable
private fun MachinePicker(chief: ChatYourChief, machines: List<Machine>, enabled: Boolean) {
    val colors = Chief.colors
    val open = remember { mutableStateOf(false) }
    val deviceId = chief.deviceId
    // A null deviceId means the default computer. Otherwise the title comes from the first machine
    // whose deviceId matches.
    val titleOfChosen = when (deviceId) {
        null -> "Your default computer"
        // Chose one and then the list loaded without it — name the
        // fallback rather than inventing a Mac.
        else -> machines.firstOrNull { it.deviceId == deviceId }?.title ?: "A computer of yours"
    }

    // The Box anchors the dropdown menu to the top-left of the trigger row.
    Box(contentAlignment = Alignment.TopStart) {
        // Tapping the row opens the menu. Its accessibility description announces the current
        // choice, e.g. "Answers from: Your default computer".
        Row(
            modifier = Modifier
                .heightIn(min = Tokens.Size.target)
                .clickable(enabled = enabled, role = Role.Button) { open.value = true }
                .semantics { contentDescription = "Answers from: $titleOfChosen" },
            horizontalArrangement = Arrangement.spacedBy(Tokens.Space.s2),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            ChiefText("Answers from", ChiefType.small, colors.textSecondary)
            ChiefText(titleOfChosen, ChiefType.ui, colors.accentText)
        }

        // Dismissing the menu closes it and leaves deviceId unchanged.
        DropdownMenu(expanded = open.value, onDismissRequest = { open.value = false }) {
            // The default entry always comes first and clears deviceId to null.
            DropdownMenuItem(
                text = { ChiefText("Your default computer", ChiefType.ui, colors.text) },
                onClick = {
                    chief.deviceId = null
                    open.value = false
                },
            )
            // One menu item is added per machine, in list order. Choosing one stores its deviceId
            // and closes the menu.
            for (machine in machines) {
                DropdownMenuItem(
                    text = { ChiefText(machine.title, ChiefType.ui, colors.text) },
                    onClick = {
                        chief.deviceId = machine.deviceId
                        open.value = false
                    },
                )
            }
        }
    }
}

/** A row of segments in which the selected one fills in. */
@Composable
private fun <T> Segments(
    segments: List<Pair<String, T>>,
    selected: T,
    enabled: Boolean,
    onSelect: (T) -> Unit,
) {
    val colors = Chief.colors
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(colors.sunken, CircleShape)
            .padding(3.dp),
        horizontalArrangement = Arrangement.spacedBy(2.dp),
        verticalAlignment = Alignment.Top,
    ) {
        for ((label, value) in segments) {
            // The selection is decided by ==. If selected matches no value, no segment fills in;
            // if several values are equal to it, every one of them fills in.
            val on = value == selected
            // weight(1f) gives each segment an equal share of the row's width.
            Box(
                modifier = Modifier
                    .weight(1f)
                    .heightIn(min = 32.dp)
                    // The selected segment fills in.
                    .then(if (on) Modifier.background(colors.surface, CircleShape) else Modifier)
                    .clickable(enabled = enabled, role = Role.Tab) { onSelect(value) },
                contentAlignment = Alignment.Center,
            ) {
                ChiefText(
                    text = label,
                    style = ChiefType.ui.at(13.5f),
                    color = if (on) colors.text else colors.textSecondary,
                    maxLines = 1,
                )
            }
        }
    }
}

/** An eyebrow-labelled group. */
@Composable
private fun Section(title: String, content: @Composable () -> Unit) {
    Column(verticalArrangement = Arrangement.spacedBy(Tokens.Space.s2)) {
        Eyebrow(title)
        content()
    }
}

/**
 * A label with an optional secondary line, with a switch on the right. The switch is controlled:
 * it shows only the checked value passed in, so it flips only when the caller updates that state
 * from onCheckedChange.
 */
@Composable
private fun Toggle(
    label: String,
    description: String?,
    checked: Boolean,
    enabled: Boolean,
    onCheckedChange: (Boolean) -> Unit,
) {
    val colors = Chief.colors
    Row(
        horizontalArrangement = Arrangement.spacedBy(Tokens.Space.s3),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(2.dp),
        ) {
            ChiefText(label, ChiefType.ui, colors.text)
            // A null description leaves out the second line, as the automatic-answers toggle does.
            description?.let { ChiefText(it, ChiefType.small, colors.textSecondary) }
        }
        // Accented checked track.
        Switch(
            checked = checked,
            onCheckedChange = onCheckedChange,
            enabled = enabled,
            colors = SwitchDefaults.colors(checkedTrackColor = colors.accent),
        )
    }
}
