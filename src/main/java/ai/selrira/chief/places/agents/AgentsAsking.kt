/*
 * Builds two agent settings cards and the two row widgets they share. AgentsAsking and RunInMyApps
 * each keep one editor per API client and signed-in email. Each retires that editor when it is
 * replaced or leaves composition, loads it, and draws from its snapshot, draft, busy flag, failure
 * and notice. Save passes the snapshot on screen at that moment to the editor's save, launched in
 * a coroutine scope. PresetRow draws one radio choice whose whole row takes the click.
 * ConsultationNumber is a single-line text field that ends the unit of work on errors Boundary
 * recognizes and lets all others propagate.
 */
package ai.selrira.chief.places.agents

import ai.selrira.chief.client.ChiefApi
import ai.selrira.chief.contract.Boundary
import ai.selrira.chief.contract.pre
import ai.selrira.chief.guard.LaunchedEffect
import ai.selrira.chief.guard.RadioButton
import ai.selrira.chief.guard.clickable
import ai.selrira.chief.guard.rememberCoroutineScope
import ai.selrira.chief.places.chat.ChatModel
import ai.selrira.chief.places.chat.UndoNote
import ai.selrira.chief.shell.LocalShellAccount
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
import androidx.compose.foundation.layout.heightIn
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role

import kotlinx.coroutines.launch

/**
 * How much one agent may ask another.
 */
@Composable
fun AgentsAsking(api: ChiefApi) {
    val account = LocalShellAccount.current
    // Null when there is no account or person, and null is still a valid key for the remember
    // below.
    val session = account?.person?.email
    // A change of API client or signed-in email builds a new editor, so one account's draft and
    // snapshot are not shown under another.
    val editor = remember(api, session) { ConsultationPolicyEditor(api) }
    val scope = rememberCoroutineScope()
    // onDispose runs when the key changes as well as on leaving composition, so each replaced
    // editor is retired before its successor takes over.
    DisposableEffect(editor) { onDispose { editor.retire() } }
    LaunchedEffect(editor) { editor.load() }
    val colors = Chief.colors
    AgentsCard {
        val snapshot = editor.snapshot
        val draft = editor.draft
        if (snapshot != null) {
            // A route counts only if it is selected and has reported the revision the snapshot
            // holds; with snapshot revision 5, a selected route still reporting 4 is left out.
            val capable = snapshot.routes.filter {
                it.selected && it.reportedPolicyRevision == snapshot.revision
            }
            AgentsSwitchRow(
                "Let your agents consult each other",
                "For example, one of your agents asking your coding agent what shipped today",
                draft.enabled, !editor.busy,
            ) { editor.draft = draft.copy(enabled = it) }
            // Starts with a space because it is spliced into the explanation below; two capable
            // routes read " It's answered by A with m1, and by B with m2."
            val eligible = if (capable.isEmpty()) {
                " No computer has said it can answer yet."
            } else {
                " It's answered by ${capable.joinToString(", and by ") { "${it.deviceLabel} with ${it.model}" }}."
            }
            ChiefText("How much they can use", ChiefType.compact, colors.text)
            // Picking a preset fills the draft; Custom shows the raw fields
            // instead of overwriting them.
            val preset = draft.preset
            // Custom stays shown once picked, even while the draft still matches a preset.
            var customChoice by remember { mutableStateOf(false) }
            // Custom is shown if the user picked it or if the draft matches no preset, and in that
            // case neither Careful nor Normal is marked selected.
            val shownCustom = customChoice || preset == ConsultationPreset.CUSTOM
            PresetRow(
                "Careful",
                "short, low-volume checks (up to 8 questions in 30 min, 45 s each)",
                !shownCustom && preset == ConsultationPreset.CAREFUL, !editor.busy,
            ) {
                // Careful passes true to filled and Normal passes false; both clear the Custom
                // pick so the preset radio shows as selected again.
                customChoice = false
                editor.draft = draft.filled(true)
            }
            PresetRow(
                "Normal (recommended)",
                "up to 32 questions in 30 minutes, 2 minutes each",
                !shownCustom && preset == ConsultationPreset.NORMAL, !editor.busy,
            ) {
                customChoice = false
                editor.draft = draft.filled(false)
            }
            PresetRow(
                "Custom…", null, shownCustom, !editor.busy,
            ) { customChoice = true }
            // Shown only when the snapshot carries such words, in the warning colour.
            snapshot.presetWords?.let {
                ChiefText(
                    it,
                    ChiefType.small,
                    colors.warning,
                )
            }
            // The raw fields appear only in the Custom view; picking a preset replaces the draft
            // values without showing them.
            if (shownCustom) {
                Column(
                    verticalArrangement = Arrangement.spacedBy(Tokens.Space.s2),
                    horizontalAlignment = Alignment.Start,
                ) {
                    // Interpolates the eligible sentence, so the text names which computers answer
                    // or says none has yet.
                    ChiefText(
                        "One of your agents can start a short, separate session of another to put a question to it. Each answer is one quick turn with no tools, so it can't change anything.$eligible An agent can also be asked in the session it's already working in: that's its own work, and these limits don't apply.",
                        ChiefType.small,
                        colors.textSecondary,
                    )
                    // The draft keeps every limit as the typed string; the field passes each edit
                    // straight into a copied draft.
                    ConsultationNumber(
                        "Daily observed token target (blank for none)",
                        draft.target,
                        !editor.busy,
                    ) { editor.draft = draft.copy(target = it) }
                    ChiefText(
                        "The daily target uses observed usage and may be exceeded by work in flight.",
                        ChiefType.small,
                        colors.textSecondary,
                    )
                    ConsultationNumber("Maximum duration in seconds (1–120)", draft.durationSeconds, !editor.busy) {
                        editor.draft = draft.copy(durationSeconds = it)
                    }
                    ConsultationNumber("Maximum output tokens (1–8192)", draft.output, !editor.busy) {
                        editor.draft = draft.copy(output = it)
                    }
                    ConsultationNumber("At once, per agent (1–2)", draft.concurrent, !editor.busy) {
                        editor.draft = draft.copy(concurrent = it)
                    }
                    ConsultationNumber("Questions per 30 minutes (1–32)", draft.admissions, !editor.busy) {
                        editor.draft = draft.copy(admissions = it)
                    }
                    // A question is one turn, so there
                    // is no turn count to set.
                    ChiefText(
                        "Each answer is one turn.",
                        ChiefType.small,
                        colors.textSecondary,
                    )
                    // "inherit" answers with Chief's own setting; a saved choice
                    // no longer among the routes is kept as an unavailable entry.
                    val options = buildList {
                        // Always the first option, whatever the routes report.
                        add("Whatever Chief may use on your computers" to "inherit")
                        val key = snapshot.consultation.serving.key
                        // The check uses the saved serving key from the snapshot, not the draft,
                        // so a saved key "x" with routes "a" and "b" yields inherit, the
                        // unavailable x entry, a, b.
                        if (key != "inherit" && snapshot.routes.none { it.serving.key == key }) {
                            add("Saved choice unavailable" to key)
                        }
                        snapshot.routes.forEach { add(it.label to it.serving.key) }
                    }
                    // Reuses the capable list from above, so a selected route on an older revision
                    // counts as not reported.
                    if (capable.isEmpty()) {
                        ChiefText(
                            "No computer has reported this setting yet.",
                            ChiefType.small,
                            colors.textSecondary,
                        )
                    }
                    capable.forEach {
                        ChiefText("Reported choice: ${it.label}", ChiefType.small, colors.textSecondary)
                    }
                    AgentsMenuChoice(
                        "Answer with", options, draft.serving, !editor.busy,
                    ) { editor.draft = draft.copy(serving = it) }
                    ChiefText(
                        "A choice here affects these questions only. Your own Chief's settings and API restrictions stay in force.",
                        ChiefType.small,
                        colors.textSecondary,
                    )
                    // Shown after the fields when the snapshot says its route list is partial.
                    if (!snapshot.routesComplete) {
                        ChiefText(
                            "The list of computers is incomplete. Those missing stay unavailable.",
                            ChiefType.small,
                            colors.textSecondary,
                        )
                    }
                }
            }
        }
        AgentsFlowRow {
            if (snapshot != null) {
                // Saves against the snapshot captured in this composition, not whatever the editor
                // holds when the coroutine runs.
                ChiefButton(
                    onClick = { scope.launch { editor.save(snapshot) } },
                    kind = ButtonKind.SECONDARY,
                    true,
                    enabled = !editor.busy,
                ) { Text("Save") }
            }
        }
        // Failure and notice are drawn even when no snapshot has loaded, so a failed first load
        // still shows its message.
        editor.failure?.let { failure ->
            ChiefText(
                failure.message,
                ChiefType.small,
                colors.textSecondary,
            )
        }
        editor.notice?.let {
            ChiefText(
                it,
                ChiefType.small,
                colors.textSecondary,
            )
        }
    }
}

@Composable
fun RunInMyApps(api: ChiefApi, chat: ChatModel?) {
    val account = LocalShellAccount.current
    val session = account?.person?.email
    // Same keying as in AgentsAsking: a new client or email gives a fresh editor.
    val editor = remember(api, session) { RunInMyAppsEditor(api) }
    val scope = rememberCoroutineScope()
    DisposableEffect(editor) { onDispose { editor.retire() } }
    LaunchedEffect(editor) { editor.load() }
    // Keyed on the chat model, so a different model is checked again; a null chat skips the
    // refresh.
    LaunchedEffect(chat) {
        // Loads the directory once if its arrangement isn't known yet.
        if (chat != null) {
            val existing = chat.directory
            // A directory that exists but lacks an arrangement is refreshed too, since the sidebar
            // switch below needs that arrangement.
            if (existing == null || existing.arrangement == null) {
                chat.refresh()
            }
        }
    }
    val colors = Chief.colors
    AgentsCard {
        val snapshot = editor.snapshot
        if (snapshot != null) {
            AgentsSwitchRow(
                "Run work inside my apps where I can see it",
                "Uses ChatGPT / Claude desktop windows when available",
                editor.on,
                !editor.busy,
            ) { editor.on = it }
            // Compared with false, so the note shows only when the snapshot explicitly says
            // undecided; null hides it.
            if (snapshot.runInMyAppsDecided == false) {
                ChiefText(
                    "Not decided yet. Saving it either way decides it.",
                    ChiefType.small,
                    colors.text,
                )
            }
            ChiefText(
                "When a computer of yours has ChatGPT open, Chief runs your agents' work there, where you can watch it and open it. Off, it runs in Chief's own sessions on that computer. A job only an app can do runs there either way.",
                ChiefType.small,
                colors.textSecondary,
            )
            // Saving also records the decision when it hasn't been made yet.
            ChiefButton(
                onClick = { scope.launch { editor.save(snapshot) } },
                kind = ButtonKind.SECONDARY,
                true,
                enabled = !editor.busy &&
                    (editor.on != snapshot.runInMyApps || snapshot.runInMyAppsDecided == false),
            ) { Text("Save") }
        } else if (!editor.busy) {
            // With no snapshot and no load running, for example after a failed load, this button
            // starts another load.
            ChiefButton(
                onClick = { scope.launch { editor.load() } },
                kind = ButtonKind.SECONDARY,
                true,
            ) { Text("Load") }
        } else {
            // No snapshot and busy means a load is in progress.
            ChiefText("Reading this setting…", ChiefType.small, colors.textSecondary)
        }
        editor.failure?.let {
            ChiefText(
                it.message,
                ChiefType.small,
                colors.textSecondary,
            )
        }
        editor.notice?.let {
            ChiefText(it, ChiefType.small, colors.textSecondary)
        }
        // Only switchable once the directory's arrangement is known.
        if (chat != null) {
            // The fourth argument enables the switch; it is read straight from chat and not tied
            // to the editor's busy flag.
            AgentsSwitchRow(
                "Show agents in their own sidebar section",
                "Keeps agent chats separate from people in Conversations",
                chat.agentsApart,
                chat.directory?.arrangement != null,
            ) { chat.agentsApart = it }
            // Drawn whenever a chat model is present, after the sidebar switch.
            UndoNote(chat)
        }
    }
}

@Composable
fun PresetRow(
    title: String,
    subtitle: String?,
    selected: Boolean,
    enabled: Boolean,
    onClick: () -> Unit,
) {
    // An empty title would leave the radio without a visible label, so the precondition rejects
    // it.
    pre(title.isNotEmpty()) { "a preset has a name" }
    val colors = Chief.colors
    // The whole row is the click target and announces itself as a radio button; its minimum height
    // comes from the shared target size.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = Tokens.Size.target)
            .clickable(enabled = enabled, role = Role.RadioButton, onClick = onClick),
        horizontalArrangement = Arrangement.spacedBy(Tokens.Space.s2),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // onClick is null so the radio itself takes no clicks; taps anywhere on the row go through
        // the row's clickable instead.
        RadioButton(
            selected = selected,
            onClick = null,
            enabled = enabled,
            colors = RadioButtonDefaults.colors(selectedColor = colors.accent),
        )
        // Weight 1 gives the text column all width left after the radio, so long subtitles wrap
        // instead of pushing the row wider.
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            ChiefText(title, ChiefType.compact, colors.text)
            subtitle?.let { ChiefText(it, ChiefType.small, colors.textSecondary) }
        }
    }
}

@Composable
fun ConsultationNumber(title: String, value: String, enabled: Boolean, onValueChange: (String) -> Unit) {
    // The shown value always comes from the caller's state, so an edit appears only once the
    // callback has written it back.
    OutlinedTextField(
        value = value,
        onValueChange = { next ->
            // Failures inside the boundary end the work instead of crashing the field.
            try {
                onValueChange(next)
            } catch (e: Throwable) {
                // Only errors Boundary recognizes are absorbed and reported through workEnded;
                // anything else is rethrown unchanged.
                if (!Boundary.contains(e)) throw e
                Boundary.workEnded()
            }
        },
        modifier = Modifier.fillMaxWidth(),
        enabled = enabled,
        label = { Text(title) },
        singleLine = true,
    )
}
