package ai.selrira.chief.places.spaces

import ai.selrira.chief.contract.pre
import ai.selrira.chief.guard.BackHandler
import ai.selrira.chief.guard.LaunchedEffect
import ai.selrira.chief.guard.semantics
import ai.selrira.chief.places.chat.ChatNote
import ai.selrira.chief.places.chat.ChatProgress
import ai.selrira.chief.places.chat.NoteTone
import ai.selrira.chief.shell.LocalOpenAccess
import ai.selrira.chief.shell.Place
import ai.selrira.chief.theme.ButtonKind
import ai.selrira.chief.theme.Chief
import ai.selrira.chief.theme.ChiefButton
import ai.selrira.chief.theme.ChiefText
import ai.selrira.chief.theme.ChiefType
import ai.selrira.chief.theme.Tokens.Space
import ai.selrira.chief.theme.chiefCard
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.delay
import ai.selrira.chief.client.places.SecurityChange
import ai.selrira.chief.client.places.SecurityPanel
import ai.selrira.chief.theme.PillTone
import ai.selrira.chief.theme.StatePill
import ai.selrira.chief.theme.Tokens
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.shape.RoundedCornerShape
import ai.selrira.chief.client.places.SecurityView
import ai.selrira.chief.theme.ButtonText
import ai.selrira.chief.client.places.SecurityDraft
import ai.selrira.chief.theme.ChiefField
import androidx.compose.runtime.remember
import ai.selrira.chief.client.places.SecurityGroup
import ai.selrira.chief.client.places.SecurityUnapplied
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.height
import androidx.compose.ui.Alignment
import kotlinx.coroutines.launch
import androidx.compose.runtime.MutableState
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription
import ai.selrira.chief.client.places.SecurityEntry
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.widthIn
import ai.selrira.chief.client.places.SecurityRow
import ai.selrira.chief.guard.Switch
import ai.selrira.chief.guard.clickable
import ai.selrira.chief.shell.LocalOpenPlace
import ai.selrira.chief.theme.Tokens.Size
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.SwitchDefaults
import androidx.compose.ui.semantics.Role
import androidx.compose.material3.Text
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.withStyle

// The actions that ask each time rather than being allowed outright.
val ASKS_EACH_TIME_ROWS: Set<String> = setOf("start_work", "send", "spend_delete_access")

// Which of the space's people may ask.
val ASKERS: List<Pair<String, String>> = listOf(
    "member" to "Someone here",
    "member_agent" to "Their agent, on its own",
    "guest" to "A guest",
)

// The actions that may be asked for, each with its label.
val ACTIONS: List<Pair<String, String>> = listOf(
    "question" to "A question",
    "calendar" to "Check your calendar",
    "mail" to "Read your mail",
    "calendar_add" to "Add or change a calendar entry",
    "save_file" to "Save a file",
    "start_work" to "Start work",
    "send" to "Send mail as you",
    "delete" to "Delete something",
    "spend" to "Spend money",
    "give_access" to "Give someone access",
    "work_status" to "See what your agents are doing",
    "use_caps" to "Use a cap here",
)

/** The security page of one space: what the Chief does there now, and ways to change it. */
@Composable
fun SpaceSecurityScreen(
    spaces: SpacesModel,
    space: String,
    words: String,
    changeWords: (String) -> Unit,
    back: () -> Unit,
    settings: () -> Unit,
    draft: () -> Unit,
    openProjects: () -> Unit,
) {
    // An empty space would key every map and saved state below by the same empty value.
    pre(space.isNotEmpty()) { "A space is needed" }
    val colors = Chief.colors
    val security = spaces.security
    val openAccess = LocalOpenAccess.current
    // Both filters are keyed by space, so opening another space starts them empty, while a
    // configuration change keeps them.
    var query by rememberSaveable(space) { mutableStateOf("") }
    var kind by rememberSaveable(space) { mutableStateOf<String?>(null) }

    // Loading runs once per space, not on every recomposition.
    LaunchedEffect(space) { security.load(space) }
    // Each change of space, query or kind restarts this effect and cancels a pending delay, so
    // only a pause of 250 ms after the last keystroke reaches the search. Changing the kind with
    // an empty query searches at once.
    LaunchedEffect(space, query, kind) {
        // Debounce typing; an empty query searches at once.
        if (query.isNotEmpty()) delay(250)
        security.search(space, query, kind)
    }
    BackHandler(onBack = back)

    // Both maps are keyed by space; a missing entry means that space has not loaded yet.
    val view = security.views[space]
    val catalog = security.catalogs[space]

    Column(Modifier.fillMaxWidth()) {
        // Until the view arrives, the title falls back to the name the spaces model holds.
        SpaceScreenHeader("Security in ${view?.name ?: spaces.name(space)}", "Back to the chat", back)
        Column(
            Modifier
                .fillMaxWidth()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = Space.s4, vertical = 18.dp),
            verticalArrangement = Arrangement.spacedBy(Space.s7),
        ) {
            // This note is read without a space key, so the same note shows whichever space is
            // open until it is dismissed.
            security.note?.let { note ->
                ChatNote(note, action = "Done", onAction = { security.clearNotice() })
            }

            Column(verticalArrangement = Arrangement.spacedBy(Space.s3)) {
                SpaceScreenHeading("Right now")
                // A loaded view wins over a recorded problem; the warning shows only while no view
                // exists, and progress only while neither does.
                if (view != null) {
                    view.unapplied?.let { unapplied -> SecurityUnappliedCard(spaces, space, unapplied) }
                    RightNowCard(security, view, space)
                    ChiefButton(settings, ButtonKind.SECONDARY, fullWidth = true) {
                        ChiefText("Open settings", ChiefType.label, Chief.colors.text)
                    }
                    Column(
                        Modifier
                            .fillMaxWidth()
                            .chiefCard(colors)
                            .padding(Space.s4),
                        verticalArrangement = Arrangement.spacedBy(Space.s2),
                    ) {
                        ChiefText(
                            "Shared projects",
                            ChiefType.subheading.at(15.5f),
                            colors.text,
                            Modifier.semantics { heading() },
                        )
                        ChiefText(
                            "Space context includes the conversation and approved shared projects. Manage each project\u2019s sharing from its page.",
                            ChiefType.small.at(13.5f),
                            colors.textSecondary,
                        )
                        ChiefButton(openProjects, ButtonKind.SECONDARY, compact = true) {
                            ChiefText("Open projects", ChiefType.label, Chief.colors.text)
                        }
                    }
                } else if (security.viewProblems[space] != null) {
                    ChatNote(
                        security.viewProblems[space]!!,
                        NoteTone.WARN,
                        "Try again",
                        { spaces.scope.launch { loadSpaceSecurity(security, space) } },
                    )
                } else {
                    ChatProgress("Reading what your Chief does here\u2026")
                }
            }

            Column(verticalArrangement = Arrangement.spacedBy(Space.s5)) {
                Column(verticalArrangement = Arrangement.spacedBy(Space.s1)) {
                    SpaceScreenHeading("Change it")
                    ChiefText(
                        "Nothing above changes until you choose something here. It only affects your own Chief, apart from who gets in.",
                        ChiefType.small.at(13.5f),
                        colors.textSecondary,
                    )
                }

                Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                    SpaceScreenHeading("Say how it should work")
                    val talk = security.talk
                    // Drafting stays enabled when there is no talk; it is turned off only while a
                    // talk is working.
                    SpaceComposer(
                        words,
                        changeWords,
                        "How this space should work, in your words",
                        "Everyone can ask questions, and my Chief checks with me first. Don't show them what my agents are working on.",
                        "Chief writes a draft. Nothing changes until you apply it.",
                        "Write a draft",
                        true,
                        !(talk != null && talk.working),
                        { security.closeTalk(); security.write(space, words); draft() },
                    )
                    StillWriting(security, space, draft)
                    SpaceAuthorReads(true)
                }

                Column(verticalArrangement = Arrangement.spacedBy(Space.s3)) {
                    SpaceScreenHeading("Or start from a preset")
                    PresetFilters(
                        query,
                        { query = it },
                        kind,
                        { kind = it },
                        catalog?.kinds ?: emptyList(),
                    )
                    security.catalogProblems[space]?.let { problem ->
                        ChatNote(problem, NoteTone.WARN)
                    }
                    // A problem with an earlier catalog still present shows both the warning and
                    // the presets; progress shows only when neither exists.
                    if (catalog == null && security.catalogProblems[space] == null) {
                        ChatProgress("Reading the presets\u2026")
                    }
                    if (catalog != null) {
                        // The "Yours" and "Chief's" labels appear only when the user has presets
                        // of their own; otherwise Chief's list shows without a label.
                        if (catalog.yours.isNotEmpty()) {
                            ChiefText("Yours", ChiefType.label, colors.textMuted)
                            PresetRows(catalog.yours) { entry ->
                                SecurityPresetCard(spaces, space, view, entry, true, query, kind, openAccess)
                            }
                            ChiefText("Chief's", ChiefType.label, colors.textMuted)
                        }
                        PresetRows(catalog.entries) { entry ->
                            SecurityPresetCard(spaces, space, view, entry, false, query, kind, openAccess)
                        }
                        // This hint shows only when both lists are empty, which with a filter set
                        // means nothing matched.
                        if (catalog.entries.isEmpty() && catalog.yours.isEmpty()) {
                            ChiefText(
                                "Nothing matches that. Say what you want above, and Chief will write it.",
                                ChiefType.small,
                                colors.textSecondary,
                            )
                        }
                    }
                }
            }
        }
    }
}

/**
 * One "ask first" row: the prompt text, then a button that confirms the ask
 * (disabled while the model is acting) next to a secondary button that
 * cancels the row.
 */
@Composable
fun AskInRow(security: SpaceSecurityModel, to: Boolean, prompt: String) {
    val colors = Chief.colors
    val shape = RoundedCornerShape(10.dp)
    Column(
        Modifier
            .fillMaxWidth()
            .background(colors.bg, shape)
            .padding(Tokens.Space.s3),
        verticalArrangement = Arrangement.spacedBy(Tokens.Space.s2),
    ) {
        ChiefText(
            text = prompt,
            style = ChiefType.small.at(13.5f),
            color = colors.text,
        )
        FlowRow(
            horizontalArrangement = Arrangement.spacedBy(Tokens.Space.s2),
            verticalArrangement = Arrangement.spacedBy(Tokens.Space.s1),
        ) {
            // The confirm button is disabled while the model is acting, so repeated taps cannot
            // launch a second confirm. The cancel button below has no such check and stays usable
            // throughout.
            ChiefButton(
                onClick = { security.launchConfirm() },
                compact = true,
                enabled = !security.acting,
            ) {
                // The label follows the requested state, so one row can either turn something on
                // or off.
                ChiefText(text = if (to) "Turn on" else "Turn off")
            }
            ChiefButton(
                onClick = { security.cancelRow() },
                kind = ButtonKind.SECONDARY,
                compact = true,
            ) {
                ChiefText(text = "Not now")
            }
        }
    }
}

/**
 * One drafted security change: its label and new state, whether it opens
 * more (warn) or closes, and its words when there are any.
 */
@Composable
fun DraftChange(change: SecurityChange) {
    val colors = Chief.colors
    Column(
        verticalArrangement = Arrangement.spacedBy(2.dp),
    ) {
        FlowRow(
            horizontalArrangement = Arrangement.spacedBy(Tokens.Space.s2),
            verticalArrangement = Arrangement.spacedBy(2.dp),
        ) {
            ChiefText(
                text = "${change.label}: ${if (change.to) "On" else "Off"}",
                style = ChiefType.uiStrong.at(14f),
                color = colors.text,
            )
            // Only changes that open more get the warning tone; every other change shows as OK.
            StatePill(
                text = if (change.opens) "Opens more" else "Closes",
                tone = if (change.opens) PillTone.WARN else PillTone.OK,
            )
        }
        // An empty words string adds no second line, and so no extra 2dp gap under the label row.
        // A string of only spaces still counts as non-empty and is drawn.
        if (change.words.isNotEmpty()) {
            ChiefText(
                text = change.words,
                style = ChiefType.small.at(13.5f),
                color = colors.textSecondary,
            )
        }
    }
}

/**
 * The security panel card: a heading, then one list per kind of permission
 * (can / once you say yes / can't / limits / different), ending with what
 * people here gave you.
 */
@Composable
fun PanelSection(panel: SecurityPanel, list: List<String>) {
    val colors = Chief.colors
    Column(
        Modifier
            .fillMaxWidth()
            .chiefCard(colors)
            .padding(Tokens.Space.s4),
        verticalArrangement = Arrangement.spacedBy(Tokens.Space.s3),
    ) {
        // Marking this as a heading lets screen readers jump to the card by heading.
        ChiefText(
            text = "What people here can do with your Chief",
            style = ChiefType.subheading.at(15.5f),
            color = colors.text,
            modifier = Modifier.semantics { heading() },
        )
        SecurityList(
            title = "They can, without asking you",
            lines = panel.withoutAsking,
            tone = SecurityTone.CAN,
        )
        SecurityList(
            title = "They can, once you say yes",
            lines = panel.onceYouSayYes,
            tone = SecurityTone.ASKS,
        )
        SecurityList(
            title = "They can't",
            lines = panel.cant,
            tone = SecurityTone.CANT,
        )
        SecurityList(
            title = "Limits",
            lines = panel.limits,
            tone = SecurityTone.NOTE,
        )
        SecurityList(
            title = "Different for some people",
            lines = panel.different,
            tone = SecurityTone.NOTE,
        )
        // This last list comes from the caller, not from the panel, so it can differ from the
        // panel's own lines.
        SecurityList(
            title = "What people here gave you",
            lines = list,
            tone = SecurityTone.NOTE,
        )
    }
}

// Card with the current security status of a space.
@Composable
private fun RightNowCard(
    model: SpaceSecurityModel,
    view: SecurityView,
    placeId: String?,
) {
    val c = Chief.colors
    // The matched preset is offered only when the match is near.
    val matchedId = view.match.takeIf { it.near }?.entryId
    Column(
        modifier = Modifier.fillMaxWidth().chiefCard(c).padding(Tokens.Space.s4),
        verticalArrangement = Arrangement.spacedBy(Tokens.Space.s3),
    ) {
        Column(verticalArrangement = Arrangement.spacedBy(Tokens.Space.s1)) {
            // Empty status and lead texts are left out, so they add no blank row or s1 gap to the
            // spaced column.
            if (view.status.isNotEmpty()) {
                ChiefText(view.status, type = ChiefType.label, color = c.textMuted)
            }
            // Marking the current status as a heading lets screen readers jump to it.
            ChiefText(
                view.now,
                type = ChiefType.heading.at(19f),
                color = c.text,
                modifier = Modifier.semantics { heading() },
            )
            if (view.lead.isNotEmpty()) {
                ChiefText(view.lead, type = ChiefType.small.at(13.5f), color = c.textSecondary)
            }
        }
        SecurityFactRows(view.facts)
        // The button is shown only for a near match. It is disabled while model.acting is true,
        // and a click applies nothing when placeId is null.
        matchedId?.let { entryId ->
            ChiefButton(
                onClick = {
                    if (placeId != null) model.launchUse(placeId, entryId)
                },
                kind = ButtonKind.SECONDARY,
                fullWidth = true,
                enabled = !model.acting,
            ) {
                // Names the preset when its name is known.
                ButtonText("Match ${view.match.entryName ?: "this preset"}")
            }
        }
    }
}

/**
 * Card for a security draft that isn't applied yet, offering Create, Dismiss, or Apply under a
 * name.
 */
@Composable
fun SecurityDraftCard(
  space: SpacesModel,
  spaceId: String,
  draft: SecurityDraft,
  onOpen: () -> Unit,
  onDismiss: () -> Unit,
) {
  val colors = Chief.colors
  val view = space.security
  val preview = draft.preview
  // The name belongs to the draft, not to the space: opening a different draft starts it empty.
  val draftName = rememberSaveable(draft.id) { mutableStateOf("") }
  Column(
    Modifier
      .fillMaxWidth()
      .chiefCard(colors = colors)
      .padding(Tokens.Space.s4),
    verticalArrangement = Arrangement.spacedBy(Tokens.Space.s3),
  ) {
    Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
      SpaceScreenHeading(draft.title)
      ChiefText("Not applied yet", style = ChiefType.small, color = colors.textSecondary)
    }
    SecurityFactRows(draft.facts)
    // What applying would change in the settings that are on now.
    if (preview != null) {
      Column(verticalArrangement = Arrangement.spacedBy(Tokens.Space.s2)) {
        ChiefText("What changes from what's on now", style = ChiefType.label, color = colors.textMuted)
        // With no changes, this note stands in, since the list below draws nothing.
        if (preview.changes.isEmpty()) {
          ChiefText(
            "Your settings already say this, so nothing would change.",
            style = ChiefType.small,
            color = colors.textSecondary,
          )
        }
        preview.changes.forEach { DraftChange(it) }
      }
      // Only shown when a preview exists.
      if (preview.leftToAdmins) {
        ChiefText(
          "Who gets in stays with the space's admins, so this leaves that as it is.",
          style = ChiefType.small,
          color = colors.textSecondary,
        )
      }
    }
    // What the draft would allow, grouped by whether it needs a yes first.
    SecurityList("Then they can, without asking you", draft.panel.withoutAsking, SecurityTone.CAN)
    SecurityList("Then they can, once you say yes", draft.panel.onceYouSayYes, SecurityTone.ASKS)
    SecurityList("Then they can't", draft.panel.cant, SecurityTone.CANT)
    DraftCouldnt(draft)
    // A blocked draft says why here and offers no way to create it.
    preview?.blocked?.let { ChatNote(it, NoteTone.WARN) }
    if (preview?.blocked == null) {
      // Create is held off while the space is acting, so a second tap can't start another create.
      ChiefButton(
        onClick = remember(space, view, spaceId, draft, onOpen) {
          { space.scope.launch { applyDraftThenBack(view, spaceId, draft, onOpen) } }
        },
        fullWidth = true,
        enabled = !view.acting,
      ) { ChiefText("Create") }
    }
    // Dismiss is always shown, even for a blocked draft, and is not held off while an action runs.
    ChiefButton(onClick = onDismiss, kind = ButtonKind.SECONDARY, fullWidth = true) { ChiefText("Dismiss") }
    Column(verticalArrangement = Arrangement.spacedBy(Tokens.Space.s1)) {
      ChiefField(
        value = draftName.value,
        onValueChange = remember(draftName) { { draftName.value = it } },
        placeholder = "A name for it",
        modifier = Modifier.fillMaxWidth(),
      )
      // Apply gets the name's state holder rather than its text, and stays off until the name has
      // non-blank text and no action is running.
      ChiefButton(
        onClick = remember(space, view, spaceId, draft, draftName) {
          { space.scope.launch { keepDraftName(view, spaceId, draft, draftName) } }
        },
        kind = ButtonKind.QUIET,
        fullWidth = true,
        enabled = draftName.value.isNotBlank() && !view.acting,
      ) { ChiefText("Apply") }
    }
    // Where a draft can come from, and that it changes nothing until it's applied.
    ChiefText(
      buildString {
        // A missing preview counts as zero opens, so the extra sentence appears only when the
        // preview reports at least one, e.g. opens = 2.
        if ((preview?.opens ?: 0) > 0) append("This opens more, so it takes you. ")
        append("An agent can ask Chief to write this, and gets this same draft to bring to you. It changes nothing until it's applied.")
      },
      style = ChiefType.small.at(13f),
      color = colors.textSecondary,
    )
  }
}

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
            .chiefCard(colors)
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
                compact = true,
                enabled = !security.acting,
            ) {
                ChiefText("Try again", ChiefType.uiStrong, Chief.colors.text)
            }
            // Dismiss does not pass `unapplied`. It goes through `applySpaceSettings` for the
            // whole space, unlike Try again.
            ChiefButton(
                onClick = { spaces.scope.launch { applySpaceSettings(security, space, spaces) } },
                kind = ButtonKind.QUIET,
                compact = true,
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

/** The Security draft screen: header, optional note and the draft card. */
@Composable
internal fun SpaceSecurityDraftScreen(
    spaces: SpacesModel,
    space: String,
    back: () -> Unit,
    applied: () -> Unit,
    settings: () -> Unit,
) {
    // A non-empty space id is required before any of the screen is built.
    pre(space.isNotEmpty()) { "a space" }
    val security = spaces.security
    // System back and the header's back control both run the same back callback.
    BackHandler(onBack = back)
    Column(Modifier.fillMaxWidth()) {
        SpaceScreenHeader("Chief's draft", "Back to Security", back)
        Column(
            Modifier.fillMaxWidth().verticalScroll(rememberScrollState()).padding(horizontal = Tokens.Space.s4, vertical = 18.dp),
            verticalArrangement = Arrangement.spacedBy(Tokens.Space.s4),
        ) {
            // The Done handler is remembered per security object, so a new security value gets a
            // handler bound to it.
            security.note?.let { note ->
                val done = remember(security) { { security.clearNotice() } }
                ChatNote(note, action = "Done", onAction = done)
            }
            SpaceDraftTalkBody(
                security, space, "Nothing changes until you apply it.",
            ) { d ->
                // Applying the draft also leaves the screen.
                val onApplied = remember(applied, back) {
                    {
                        // applied runs before back, and the callback is re-remembered whenever
                        // either lambda changes.
                        applied()
                        back()
                    }
                }
                // Dismissing drops the draft and leaves the screen, as the header's back does.
                SecurityDraftCard(spaces, space, d, onApplied, { security.closeTalk(); back() })
            }
        }
    }
}

// Settings screen that lays out every security control for one space.
@Composable
fun SpaceSettingsScreen(model: SpacesModel, space: String, back: () -> Unit) {
  // The space name keys the views and viewProblems maps, so an empty one is refused up front.
  pre(space.isNotEmpty()) { "space must not be empty" }
  val c = Chief.colors
  val security = model.security
  // Keyed on space, so loading reruns when the space changes but not on every recomposition.
  LaunchedEffect(space) { security.load(space) }
  // System back clears the notice just as the header's back does, so a note does not carry over to
  // the previous screen.
  BackHandler {
    security.clearNotice()
    back()
  }
  val view = security.views[space]
  Column(Modifier.fillMaxWidth()) {
    SpaceScreenHeader(
      title = "Every setting",
      backLabel = "Back to Security",
      back = {
        security.clearNotice()
        back()
      },
    )
    Column(
      Modifier.fillMaxWidth().verticalScroll(rememberScrollState())
        .padding(horizontal = Space.s4, vertical = 18.dp),
      verticalArrangement = Arrangement.spacedBy(Space.s5),
    ) {
      ChiefText(
        "Each one changes when you flip it. It only affects your own Chief, apart from who gets in.",
        ChiefType.small.at(13.5f),
        c.textSecondary,
      )
      // The note shows whether or not a view has loaded; Done dismisses it.
      security.note?.let { text ->
        ChatNote(words = text, action = "Done", onAction = { security.clearNotice() })
      }
      if (view == null) {
        val verror = security.viewProblems[space]
        // A load error shows only while no view exists. Try again removes it first, so the
        // progress line replaces the warning while the reload runs.
        if (verror != null) {
          ChatNote(
            words = verror,
            tone = NoteTone.WARN,
            action = "Try again",
            onAction = {
              model.scope.launch { security.load(space) }
            },
          )
        } else ChatProgress("Reading your settings…")
      } else {
        // The unapplied card shows only when view.unapplied is set, and sits above every other
        // card.
        val chip = view.unapplied
        if (chip != null) SecurityUnappliedCard(model, space, chip)
        RightNowCard(security, view, space)
        for (group in view.groups) SettingsGroup(model, space, group)
        PanelSection(view.panel, view.givenToYou)
        TryIt(model, space)
        // Rules that hold in every space, listed without a switch.
        if (view.always.isNotEmpty()) {
          Column(
            Modifier.fillMaxWidth().chiefCard(c).padding(Space.s4),
          ) {
            SecurityList("True in every space, no switch", view.always, SecurityTone.CAN)
          }
        }
      }
    }
  }
}

@Composable
fun TryIt(model: SpacesModel, space: String) {
    val c = Chief.colors
    val security = model.security
    // Keyed by space, so both choices reset when the space changes but survive recreation; an
    // empty asker and a null action mean nothing has been picked yet.
    var asker by rememberSaveable(space) { mutableStateOf("") }
    var action by rememberSaveable(space) { mutableStateOf<String?>(null) }

    // Re-check whenever the question changes.
    LaunchedEffect(space, asker, action) { action?.let { if (asker.isNotEmpty()) security.check(space, asker, it) } }
    // Built from the same three values the effect passes to check, so the lookup finds the result
    // of the check just launched; it stays null until that entry lands in verdicts.
    val key = action?.let { SpaceSecurityModel.verdictKey(space, asker, it) }
    val verdict = key?.let { security.verdicts[it] }

    Column(
        Modifier.fillMaxWidth()
            .chiefCard(c)
            .padding(Tokens.Space.S4),
        verticalArrangement = Arrangement.spacedBy(Tokens.Space.S2),
        horizontalAlignment = Alignment.Start
    ) {
        ChiefText("Try it", ChiefType.subheading.at(15.5f), c.text, Modifier.semantics { heading() })

        FlowRow(
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            modifier = Modifier.semantics { contentDescription = "Who is asking, for this check" }
        ) {
            // Selection is stored and compared by label text, so two entries sharing a label would
            // both show as selected.
            ASKERS.forEach { (value, label) ->
                TagChip(label, false, asker == value) { asker = value }
            }
        }
        FlowRow(
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            modifier = Modifier.semantics { contentDescription = "What they want to do, for this check" }
        ) {
            ACTIONS.forEach { (value, label) ->
                TagChip(label, false, action == value) { action = value }
            }
        }

        if (verdict != null) {
            // Colour follows the verdict: can't, asks first, or anything else.
            ChiefText(
                verdict.words,
                ChiefType.uiStrong.at(14f),
                when (verdict.verdict) {
                    "cant" -> c.danger
                    "asks_you_first" -> c.accentText
                    else -> c.success
                }
            )
            // An empty reason is skipped rather than drawn as a blank line.
            if (verdict.why.isNotEmpty()) ChiefText(verdict.why, ChiefType.small.at(13.5f), c.textSecondary)
        } else if (key != null && asker.isNotEmpty() && security.unchecked != key) {
            ChatProgress("Checking…")
        }
    }
}

@Composable fun SpacedFlowRow(content: @Composable () -> Unit) {
    FlowRow(
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalArrangement = Arrangement.spacedBy(2.dp),
        content = { content() }
    )
}

// One security preset in the space's catalog, with the action that fits it.
@Composable
fun SecurityPresetCard(
    spaces: SpacesModel,
    space: String,
    view: SecurityView?,
    entry: SecurityEntry,
    kept: Boolean,
    query: String?,
    kind: String?,
    openAccess: (String) -> Unit,
) {
    val colors = Chief.colors
    val security = spaces.security
    val closestId = view?.match?.closestId
    val best = closestId == entry.id
    // Matches needs both: this entry is the closest one and the match is exact. Closest but
    // inexact leaves best true and matches false.
    val matches = best && view?.match?.exact == true
    // A preset that sets more than the ceiling can't be used on a space that
    // can't switch beyond it.
    val cantHere = entry.setsBeyond && view != null && !view.beyondSwitchable
    PresetCard(
        entry = entry,
        leading = {
            if (kept) {
                ChiefButton(
                    onClick = {
                        spaces.scope.launch {
                            // Runs on spaces.scope and carries the current query and kind along
                            // with the removal.
                            removeKeptPresetAndRefresh(
                                security,
                                space,
                                entry,
                                query,
                                kind,
                            )
                        }
                    },
                    kind = ButtonKind.QUIET,
                    true,
                    enabled = !security.acting,
                    modifier =
                        Modifier.semantics {
                            contentDescription = "Remove ${entry.name} from your catalog"
                        },
                ) { ChiefText("Remove") }
            }
            if (best && !matches && view != null && view.match.closestDifferences > 0) {
                val differences = view.match.closestDifferences
                Box(
                    Modifier.heightIn(min = Tokens.Size.target),
                    contentAlignment = Alignment.Center,
                ) {
                    // For example, 1 gives "Closest, 1 difference" and 3 gives "Closest, 3
                    // differences".
                    ChiefText(
                        "Closest, $differences difference" + (if (differences == 1) "" else "s"),
                        style = ChiefType.small.at(12.5f),
                        color = colors.warning,
                    )
                }
            }
        },
        actions = {
            when {
                // The branches are checked in order, so a preset that offers full-computer-access
                // always gets "Open access", even when it matches or can't be used here.
                entry.offers.contains("full-computer-access") -> ChiefButton(
                    onClick = { openAccess(space) },
                    kind = ButtonKind.SECONDARY,
                    true,
                ) { ChiefText("Open access") }

                // Checked before cantHere, so a preset that already matches says so rather than
                // showing the open-link notice.
                matches -> Box(
                    Modifier.heightIn(min = Tokens.Size.target),
                    contentAlignment = Alignment.Center,
                ) {
                    ChiefText("Matches now", style = ChiefType.uiStrong.at(13f), color = colors.success)
                }

                cantHere -> ChiefText(
                    "Not for a space you came into by an open link",
                    style = ChiefType.small.at(13f),
                    color = colors.textSecondary,
                )

                else -> {
                    // Disabled while security.acting is set, like Remove, so a new action can't
                    // start during one in progress.
                    ChiefButton(
                        onClick = { security.launchUse(space, entry.id) },
                        kind = ButtonKind.SECONDARY,
                        true,
                        enabled = !security.acting,
                        modifier =
                            Modifier
                                .widthIn(min = 88.dp)
                                .semantics { contentDescription = "Use this: ${entry.name}" },
                    ) { ChiefText("Use this") }
                }
            }
        },
    )
}

// One security setting: its label and words, its switch or status, and any ask, progress
// or earlier change shown under it.
@Composable
fun SettingRow(model: SpacesModel, space: String, row: SecurityRow) {
    val C = Chief.colors
    val security = model.security
    val openPlace = LocalOpenPlace.current
    // An ask counts only when both its space and its row id match, so an open ask for the same row
    // id in another space is ignored here.
    val ask = security.rowAsk.let { it?.takeIf { a -> a.space == space && a.rowId == row.id } }
    val changing = security.busyRow == row.id
    Column(
        Modifier.fillMaxWidth()
            .padding(horizontal = Space.s4, vertical = 14.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        Row(
            verticalAlignment = Alignment.Top,
            horizontalArrangement = Arrangement.spacedBy(Space.s3),
        ) {
            Column(
                Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(3.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                ChiefText(
                    row.label,
                    ChiefType.uiStrong.at(14.5f),
                    C.text,
                )
                RowWords(row.words) { openPlace(Place.KEYS) }
            }
            when {
                row.on != null && row.editable -> {
                    // While an ask is open, the switch shows the value being asked for, not the
                    // current one.
                    val checked = ask?.to ?: row.on
                    // The switch stays usable during another action only if this row holds the
                    // open ask.
                    Switch(
                        checked,
                        onCheckedChange = { v -> model.scope.launch { flipSettingRow(ask, security, space, row, v) } },
                        modifier = Modifier.semantics {
                            contentDescription = row.label
                        },
                        enabled = !security.acting || ask != null,
                        colors = SwitchDefaults.colors(checkedTrackColor = C.accent),
                    )
                }
                // The branch order matters. Editable rows with a value take the first branch. Off
                // rows in ASKS_EACH_TIME_ROWS get a disabled switch instead of text. A row in that
                // set that is on falls through to the text branch.
                row.on == false && row.id in ASKS_EACH_TIME_ROWS -> {
                    Switch(
                        checked = false,
                        onCheckedChange = null,
                        modifier = Modifier.semantics {
                            contentDescription = "Off for now: ${row.label}. " +
                                "How much Chief asks on its own isn't here yet."
                        },
                        enabled = false,
                    )
                }
                // The pill is used only when the row has no on/off value. "Asks first" gets the
                // waiting tone.
                row.on == null && row.value.isNotEmpty() ->
                    StatePill(
                        row.value,
                        if (row.value == "Asks first") PillTone.WAITING else PillTone.PLAIN,
                    )
                // This catches non-editable rows that have a value. A row with an empty value
                // shows nothing on the right.
                row.value.isNotEmpty() -> ChiefText(
                    row.value,
                    ChiefType.small.at(13f),
                    C.textMuted,
                    Modifier.padding(top = 3.dp),
                )
            }
        }
        val laterLabel = row.laterLabel
        // The later link is hidden while an ask is open or a change is running, so only one action
        // is offered at a time.
        if (laterLabel != null && ask == null && !changing) {
            Box(
                Modifier.heightIn(min = Size.target)
                    .clickable(enabled = !security.acting, role = Role.Button) { security.askLater(space, row) },
                contentAlignment = Alignment.CenterStart,
            ) {
                ChiefText(laterLabel, ChiefType.uiStrong.at(13f), C.accentText)
            }
        }
        if (changing) ChatProgress("Changing it…")
        if (ask != null) AskInRow(security, ask.to, ask.words)
        row.was?.let { was ->
            if (ask == null && !changing) SpacedFlowRow {
                ChiefText(
                    was,
                    ChiefType.small.at(13f),
                    C.warning,
                )
                // Put back is offered only on editable rows that have a value to return to.
                if (row.editable && row.backTo != null) {
                    Box(
                        Modifier.heightIn(min = Size.target)
                            .clickable(enabled = !security.acting, role = Role.Button) {
                                // The put-back runs in the model's scope rather than inside the
                                // click handler.
                                model.scope.launch {
                                    putBackSettingRow(security, space, row)
                                }
                            }
                            .semantics {
                                contentDescription = "Put back: ${row.label}"
                            },
                        contentAlignment = Alignment.CenterStart,
                    ) {
                        ChiefText(
                            "Put back",
                            ChiefType.uiStrong.at(13f),
                            C.accentText,
                        )
                    }
                }
            }
        }
    }
}

/**
 * Renders one setting's `describe` line. When it holds an `under Connections` / `under Keys` phrase, the
 * place name is highlighted and the whole line becomes tappable. Without such a phrase it is plain
 * secondary text.
 */
@Composable
fun RowWords(text: String, openKeys: () -> Unit) {
    // Empty text emits nothing, so no tap target or blank line takes space.
    if (text.isEmpty()) return
    val colors = Chief.colors
    val style = ChiefType.small.at(13.5f)
    // Connections is checked first, so when a line holds both phrases only Connections is
    // highlighted.
    val placeName = listOf("Connections", "Keys").firstOrNull { text.contains("under $it") }
    if (placeName == null) {
        ChiefText(text, style, colors.textSecondary)
        return
    }
    // The split happens at the first occurrence of the bare name anywhere in the text, not
    // necessarily the one after "under".
    val before = text.substringBefore(placeName)
    val after = text.substringAfter(placeName)
    val annotated = buildAnnotatedString {
        append(before)
        withStyle(SpanStyle(color = colors.accentText)) { append(placeName) }
        append(after)
    }
    Text(
        annotated,
        style = style.text,
        color = colors.textSecondary,
        modifier = Modifier.heightIn(min = Size.target).clickable(
            onClickLabel = "Open Connections",
            role = Role.Button,
            onClick = openKeys,
        ),
    )
}
