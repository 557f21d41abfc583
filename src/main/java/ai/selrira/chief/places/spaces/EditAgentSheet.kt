/*
 * Builds the screens for changing one of the person's own agents in a space and for adding an
 * agent to a space, shown either in a modal bottom sheet or inline. Each screen starts its own
 * loads through SpacesModel in LaunchedEffect blocks, then reads the results back from the model's
 * levels and people maps on every recomposition, so it shows progress, a warning or the real
 * controls as those entries arrive. Actions launch on the model's scope and are disabled while
 * spaces.acting is set. A returned AgentSpace replaces the local copy, and a returned refusal
 * string is kept and shown as a warning. The model's notice is shown with a Done action that
 * clears it.
 */
package ai.selrira.chief.places.spaces

import ai.selrira.chief.client.places.AgentSpace
import ai.selrira.chief.client.places.SpaceAgent
import ai.selrira.chief.contract.pre
import ai.selrira.chief.guard.LaunchedEffect
import ai.selrira.chief.guard.ModalBottomSheet
import ai.selrira.chief.guard.Switch
import ai.selrira.chief.guard.clickable
import ai.selrira.chief.guard.semantics
import ai.selrira.chief.places.chat.ChatNote
import ai.selrira.chief.places.chat.ChatProgress
import ai.selrira.chief.places.chat.NoteTone
import ai.selrira.chief.shell.LocalOpenAgent
import ai.selrira.chief.theme.Chief
import ai.selrira.chief.theme.ChiefIcon
import ai.selrira.chief.theme.ChiefIconView
import ai.selrira.chief.theme.ChiefText
import ai.selrira.chief.theme.ChiefType
import ai.selrira.chief.theme.Tokens
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.heading
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * Defaults to null so readers can tell when no SpacesModel has been provided; being static,
 * replacing the value recomposes everything under the provider instead of only the readers.
 */
val LocalSpacesModel = staticCompositionLocalOf<SpacesModel?> { null }

/** Opens the edit sheet for one of your own agents; agents that are not yours show nothing. */
@Composable
fun EditAgentSheet(
    spaces: SpacesModel,
    space: String,
    agent: SpaceAgent,
    close: () -> Unit,
) {
    if (!agent.yours) return
    // Chief is addressed by the fixed ref "chief" rather than its id.
    EditAgentSheet(
        spaces, space,
        if (agent.isChief) "chief" else agent.id,
        SpaceWords.agentName(agent),
        close = close,
    )
}

/**
 * Drives the edit screen from a space id, an agent ref and a display name. It loads the space's
 * levels, and for any ref but "chief" also the agent's AgentSpace row. It then switches between
 * the level list and the SYSTEM_FULL or folders pages held in local page state.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun EditAgentSheet(
    spaces: SpacesModel,
    space: String,
    ref: String,
    name: String,
    /** Render the content without the bottom sheet and its navigation bar
     *  padding. */
    inPlace: Boolean = false,
    close: () -> Unit,
) {
    // Blank values are rejected before any state is remembered or any load starts.
    pre(space.isNotBlank() && ref.isNotBlank() && name.isNotBlank()) { "a space, and one of the person's agents by id and name" }
    val colors = Chief.colors
    // Only the literal ref "chief" takes the Chief branches, such as skipping the AgentSpace load
    // and showing the pause for all of the person's agents.
    val isChief = ref == "chief"
    val openAgent = LocalOpenAgent.current
    // Keyed on space alone, so a new space starts unfailed; a ref change keeps the flag until the
    // relaunched load below writes it again.
    val spaceFailed = remember(space) { mutableStateOf(false) }
    // loaded stays false unless loadLevels returns true. When a key change cancels this effect,
    // the finally block still runs, but isActive is false, so a cancelled load never marks the
    // sheet as failed.
    LaunchedEffect(space, ref) {
        var loaded = false
        try {
            loaded = spaces.loadLevels(space, true)
        } finally {
            // A load that throws counts as failed too.
            if (isActive) spaceFailed.value = !loaded
        }
    }
    // How this agent sits in the space; Chief has no such row.
    val askForMe = remember(ref, space) { mutableStateOf<AgentSpace?>(null) }
    // For Chief askForMe stays null, which hides the asks-for-me switch and the per-agent pause
    // row further down.
    LaunchedEffect(space, ref) { if (!isChief) askForMe.value = spaces.agentSpace(space, ref) }
    // Keyed on ref only, so a refusal stays on screen when the space changes but clears for a
    // different agent.
    val askRefusal = remember(ref) { mutableStateOf<String?>(null) }
    // The refusal text this helper reports is stored in askRefusal and shown as a warning under
    // the notices.
    val ownHands = rememberOwnHands { askRefusal.value = it }

    // These are read fresh on each recomposition: levels is null until loaded, and choice is also
    // null when the loaded levels have no entry for this ref.
    val levels = spaces.levels[space]
    val choice = levels?.agent(ref)
    val system = choice?.system
    val people = spaces.people[space]
    // Which page the sheet shows: the level list by default.
    val page = remember(ref, space) { mutableStateOf(SheetPage.LEVELS) }

    SheetOrInPlace(inPlace, close) {
        // Only the sheet form scrolls, pads its sides and clears the navigation bar; in place the
        // column just fills the width.
        val contentModifier = if (inPlace) {
            Modifier.fillMaxWidth()
        } else {
            Modifier
                .fillMaxWidth()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = Tokens.Space.s4)
                .navigationBarsPadding()
        }
        Column(
            contentModifier,
            verticalArrangement = Arrangement.spacedBy(Tokens.Space.s3),
        ) {
            // A sub-page needs loaded levels and a choice. If either becomes null, the level list
            // shows again while page keeps its value.
            if (levels != null && choice != null && page.value != SheetPage.LEVELS) {
                // SYSTEM_FULL with a null system falls through to FoldersPage, so any page other
                // than LEVELS always renders one of the two.
                if (page.value == SheetPage.SYSTEM_FULL && system != null) {
                    SystemFullPage(
                        spaces, levels, choice, system,
                        back = { page.value = SheetPage.LEVELS },
                    )
                } else {
                    FoldersPage(
                        spaces, levels, choice,
                        back = { page.value = SheetPage.LEVELS },
                    )
                }
                // Repeated here because the sub-page branch replaces the main column, where the
                // notice is otherwise shown.
                spaces.notice?.let {
                    ChatNote(it, action = "Done", onAction = { spaces.notice = null })
                }
                if (!inPlace) Spacer(Modifier.height(Tokens.Space.s4))
            } else {
            // Before levels load, the title uses the model's name for the space instead of the
            // levels' name.
            val spaceNoun = levels?.name ?: spaces.name(space)
            val title = EditAgentWords.title(name, spaceNoun)
            // In place the title is a bare heading with no close button; the sheet adds a close
            // target of Tokens.Size.target.
            if (inPlace) {
                ChiefText(title, style = ChiefType.uiStrong.at(15f), color = colors.text,
                    modifier = Modifier.semantics { heading() })
            } else {
                Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                    ChiefText(title, style = ChiefType.heading.at(18f), color = colors.text,
                        maxLines = 2, modifier = Modifier.weight(1f).semantics { heading() })
                    Box(
                        Modifier.size(Tokens.Size.target).clickable(role = Role.Button, onClick = close)
                            .semantics { contentDescription = "Close" },
                        contentAlignment = Alignment.Center,
                    ) { ChiefIconView(ChiefIcon.CLOSE, colors.textSecondary, Tokens.Size.iconSmall) }
                }
            }

            // With levels loaded but no entry for this ref, the progress line keeps showing unless
            // the load itself was reported as failed.
            if (levels == null || choice == null) {
                // A notice from the model shows below, with its own Done action.
                if (spaceFailed.value) ChatNote("Could not read what it can do here.", NoteTone.WARN)
                else ChatProgress("Reading your agents…")
            } else {
                ChiefText(
                    EditAgentWords.question(levels.people, levels.name),
                    style = ChiefType.ui.at(13.5f), color = colors.textSecondary,
                )
                // LevelChoice hands back the page to open, which moves the sheet off the level
                // list.
                LevelChoice(spaces, levels, choice, opened = { page.value = it })
            }
            spaces.notice?.let { ChatNote(it, action = "Done", onAction = { spaces.notice = null }) }
            askRefusal.value?.let { ChatNote(it, NoteTone.WARN) }

            Column(verticalArrangement = Arrangement.Top) {
                // The switch row appears only once the AgentSpace row has loaded and carries an
                // asksForMe part.
                askForMe.value?.asksForMe?.let { asks ->
                    Row(Modifier.fillMaxWidth().heightIn(min = Tokens.Size.target), verticalAlignment = Alignment.CenterVertically) {
                        Column(Modifier.weight(1f)) {
                            ChiefText("Asks other people's agents for you", style = ChiefType.ui, color = colors.text)
                            ChiefText(if (asks.on) asks.onWords else asks.off,
                                style = ChiefType.small.at(12.2f), color = colors.textMuted, maxLines = 2)
                        }
                        // checked follows asks.on, so a null result from setAsksForMe leaves
                        // askForMe unchanged and the switch back at its old position.
                        Switch(
                            checked = asks.on,
                            onCheckedChange = { next ->
                                val perform: () -> Unit = {
                                    spaces.scope.launch {
                                        spaces.setAsksForMe(space, ref, next)?.let { askForMe.value = it }
                                    }
                                }
                                // Turning it on asks first; turning it off applies at once.
                                if (next) {
                                    // Names the space in the confirmation prompt; before levels
                                    // load it reads "this space".
                                    val locus = levels?.name ?: "this space"
                                    ownHands(
                                        "Let $name ask other people's agents for you in $locus",
                                        perform,
                                    )
                                } else {
                                    perform()
                                }
                            },
                            enabled = !spaces.acting,
                            modifier = Modifier.semantics {
                                contentDescription = "Asks other people's agents for you"
                            },
                            colors = SwitchDefaults.colors(checkedThumbColor = colors.onAccent, checkedTrackColor = colors.accent),
                        )
                    }
                    Line()
                }

                Row(Modifier.fillMaxWidth().heightIn(min = Tokens.Size.target), verticalAlignment = Alignment.CenterVertically) {
                    Box(Modifier.weight(1f), contentAlignment = Alignment.CenterStart) {
                        // The toggle sends the opposite of the shown state. For example, with
                        // paused true a tap calls setPausedHere(..., false), and a non-null result
                        // replaces askForMe.
                        if (!isChief) askForMe.value?.paused?.let { paused ->
                            ChiefText(
                                if (paused) "Paused here · Resume" else "Pause it here",
                                style = ChiefType.ui, color = colors.textSecondary,
                                modifier = Modifier.heightIn(min = Tokens.Size.target)
                                    .clickable(enabled = !spaces.acting, role = Role.Button) {
                                        spaces.scope.launch {
                                            spaces.setPausedHere(space, ref, !paused)?.let { askForMe.value = it }
                                        }
                                    }
                                    .semantics {
                                        // The spoken text spells out what pausing stops, which the
                                        // short visible label leaves out.
                                        contentDescription = if (paused) "Paused here. Resume" else "Pause it here. It answers, wakes and starts work from this space."
                                    }
                                    .padding(vertical = Tokens.Space.s3),
                            )
                        }
                        // For Chief the pause covers all of your agents in this space.
                        if (isChief) people?.agentsPaused?.let { paused ->
                            ChiefText(
                                if (paused) "Paused by you · Resume" else "Pause my agents here",
                                style = ChiefType.ui, color = colors.textSecondary,
                                modifier = Modifier.heightIn(min = Tokens.Size.target)
                                    .clickable(enabled = !spaces.acting, role = Role.Button) {
                                        spaces.scope.launch {
                                            // A non-null result here is refusal text, so it goes
                                            // to askRefusal rather than updating any state. This
                                            // function loads no people, so the Chief row appears
                                            // only once spaces.people has an entry for the space.
                                            spaces.setAgentsPaused(space, !paused)?.let { askRefusal.value = it }
                                        }
                                    }
                                    .semantics {
                                        contentDescription = if (paused) "Paused by you. Resume" else "Pause my agents here. Your agents answer, wake and start work from this space."
                                    }
                                    .padding(vertical = Tokens.Space.s3),
                            )
                        }
                    }
                    // Closes this screen before opening the agent's page. The link is hidden in
                    // place.
                    if (!inPlace) ChiefText("Open its page ›", style = ChiefType.ui, color = colors.accentText,
                        modifier = Modifier.clickable(role = Role.Button) { close(); openAgent(ref) }
                            .padding(start = Tokens.Space.s3, top = Tokens.Space.s3, bottom = Tokens.Space.s3))
                }
                Line()
                Box(Modifier.fillMaxWidth().heightIn(min = Tokens.Size.target), contentAlignment = Alignment.CenterStart) {
                    ChiefText(EditAgentWords.takeOut(levels?.name ?: "this space"), style = ChiefType.ui, color = colors.danger,
                        modifier = Modifier.clickable(enabled = !spaces.acting, role = Role.Button) {
                            // takeOut reports success as a Boolean, and the sheet closes only when
                            // it is true; on false it stays open.
                            spaces.scope.launch { if (spaces.takeOut(space, ref)) close() }
                        }.padding(vertical = Tokens.Space.s3))
                }
            }
            if (!inPlace) Spacer(Modifier.height(Tokens.Space.s4))
            }
        }
    }
}

/** Shows [body] directly when [inPlace], otherwise inside a modal bottom sheet. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun SheetOrInPlace(
    inPlace: Boolean,
    close: () -> Unit,
    body: @Composable () -> Unit,
) {
    // skipPartiallyExpanded opens the sheet fully instead of stopping at a half-height state.
    if (inPlace) body()
    else ModalBottomSheet(
        onDismissRequest = close,
        sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
        containerColor = Chief.colors.bg,
    ) { body() }
}

/**
 * Loads the space's people and levels, finds the agent among the levels' agents, and hands it to
 * SpaceLevelSteps starting at "here". Until then it shows progress, or a warning if loading fails
 * or the agent is not listed.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun AddToSpaceSheet(
    spaces: SpacesModel,
    space: String,
    agentId: String,
    name: String,
    /** In place, not as a bottom sheet. See [EditAgentSheet]. */
    inPlace: Boolean = false,
    close: () -> Unit,
) {
    // The same precondition as the edit sheet, checked on the agent id rather than a ref.
    pre(space.isNotBlank() && agentId.isNotBlank() && name.isNotBlank()) { "a space, and one of the person's agents by id and name" }
    val colors = Chief.colors
    val failed = remember(space) { mutableStateOf(false) }
    LaunchedEffect(space) {
        var loaded = false
        try {
            // The && short-circuits, so when loadPeople returns false, loadLevels is never called
            // and the sheet is marked failed.
            loaded = spaces.loadPeople(space) && spaces.loadLevels(space, true)
        } finally {
            // A load that throws counts as failed too.
            if (isActive) failed.value = !loaded
        }
    }
    val people = spaces.people[space]
    val levels = spaces.levels[space]
    // The agent as this space's levels name it, matched by name or id.
    val ref = levels?.agents?.firstOrNull {
        // Matching ignores case on either field, and the ref taken is the entry's agent value. For
        // example, agentId "abc" matches an entry whose agentId is "ABC" and yields that entry's
        // agent.
        it.agent.equals(agentId, true) || it.agentId.equals(agentId, true)
    }?.agent
    SheetOrInPlace(inPlace, close) {
        Column(
            if (inPlace) Modifier.fillMaxWidth()
            else Modifier.fillMaxWidth().verticalScroll(rememberScrollState())
                .padding(horizontal = Tokens.Space.s5).padding(bottom = Tokens.Space.s6).navigationBarsPadding(),
            verticalArrangement = Arrangement.spacedBy(Tokens.Space.s3),
        ) {
            // Only the sheet gets the title row and its Done button; in place no header is drawn.
            if (!inPlace) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                val spaceNoun = levels?.name ?: spaces.name(space)
                ChiefText(EditAgentWords.addTo(name, spaceNoun), style = ChiefType.heading.at(19f),
                    color = colors.text, modifier = Modifier.weight(1f).semantics { heading() })
                Box(
                    Modifier.heightIn(min = Tokens.Size.target).clickable(role = Role.Button, onClick = close)
                        .padding(horizontal = Tokens.Space.s2),
                    contentAlignment = Alignment.Center,
                ) { ChiefText("Done", style = ChiefType.uiStrong.at(16f), color = colors.accentText) }
            }
            }
            // Worked cases: people and ref both present show the steps. Not failed with levels
            // still null shows progress, as does a found ref whose people are not yet loaded.
            // Loaded levels with no matching agent show the warning, even when the load did not
            // fail.
            if (people != null && ref != null) {
                SpaceLevelSteps(spaces, space, people, "",
                    SpaceLevelStart(ref, "here"), true)
            } else if (!failed.value && (levels == null || ref != null)) {
                ChatProgress("Reading your agents…")
            } else {
                ChatNote("Could not read what it can do there.", NoteTone.WARN)
            }
            spaces.notice?.let { ChatNote(it, action = "Done", onAction = { spaces.notice = null }) }
        }
    }
}

/** A hairline divider across the full width. */
@Composable
internal fun Line() {
    // A box of full width and hairline height filled with the theme's line colour.
    Box(
        Modifier.fillMaxWidth().height(Tokens.Border.hairline)
            .background(Chief.colors.line),
    )
}
