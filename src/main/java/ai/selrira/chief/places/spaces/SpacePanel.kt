/*
 * Builds a space's people panel and its settings page out of three small parts. `PanelBar` is the
 * back-and-title bar, `MenuRow` is a tappable row, and `GroupLine` is a divider.
 * `SpacePanelScreen` loads the space's people, lists them with `PeopleGroup`, and opens at most
 * one bottom sheet at a time. That sheet is held in a single `sheet` state, where null means none.
 * Row taps and card actions open a sheet by writing to that state, and dismissing it writes null
 * back. `SpacePanelSettings` is a second page that reuses the same bar and rows for Security and
 * Access.
 */
package ai.selrira.chief.places.spaces

import ai.selrira.chief.client.places.SpaceAgent
import ai.selrira.chief.client.places.SpacePerson
import ai.selrira.chief.contract.pre
import ai.selrira.chief.guard.BackHandler
import ai.selrira.chief.guard.LaunchedEffect
import ai.selrira.chief.guard.ModalBottomSheet
import ai.selrira.chief.guard.clickable
import ai.selrira.chief.guard.rememberCoroutineScope
import ai.selrira.chief.guard.semantics
import ai.selrira.chief.places.chat.ChatModel
import ai.selrira.chief.places.chat.ChatNote
import ai.selrira.chief.places.chat.ChatProgress
import ai.selrira.chief.places.chat.NoteTone
import ai.selrira.chief.shell.LocalOpenAccess
import ai.selrira.chief.theme.Chief
import ai.selrira.chief.theme.ChiefIcon
import ai.selrira.chief.theme.ChiefIconView
import ai.selrira.chief.theme.ChiefSheet
import ai.selrira.chief.theme.ChiefText
import ai.selrira.chief.theme.ChiefType
import ai.selrira.chief.theme.Tokens
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.heading
import kotlinx.coroutines.launch

/** The bar atop a panel page: back, its title, and what may sit at its end. */
@Composable
fun PanelBar(
    title: String,
    backLabel: String,
    onBack: () -> Unit,
    end: (@Composable () -> Unit)? = null,
) {
    // Both the title and the back label must be non-empty. The back label is the only accessible
    // name the back control has.
    pre(title.isNotEmpty() && backLabel.isNotEmpty()) { "a titled panel with a way back" }
    val colors = Chief.colors
    Row(
        Modifier.fillMaxWidth().heightIn(min = Tokens.Size.target).padding(horizontal = Tokens.Space.s2),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The back control is at least `Tokens.Size.target` tall and is announced by `backLabel`.
        // The chevron icon is turned 180° so that it points back.
        Box(
            Modifier.heightIn(min = Tokens.Size.target)
                .clickable(role = Role.Button, onClick = onBack)
                .semantics { contentDescription = backLabel }
                .padding(horizontal = Tokens.Space.s2),
            contentAlignment = Alignment.Center,
        ) { ChiefIconView(ChiefIcon.CHEVRON, colors.text, Tokens.Size.iconSmall, modifier = Modifier.rotate(180f)) }
        // `weight(1f)` makes the title take the leftover width, which pushes any `end` content to
        // the right edge. The title is marked as a heading for screen readers.
        ChiefText(
            title, ChiefType.subheading, colors.text,
            Modifier.weight(1f).semantics { heading() }, maxLines = 1,
        )
        // The `end` slot is optional, and nothing is drawn when it is null.
        end?.invoke()
    }
    // The line is emitted after the Row, so inside a Column it sits under the bar.
    GroupLine()
}

/** One row of a panel's menu: what it is, what it is set to, and a way in. */
@Composable
fun MenuRow(title: String, value: String, onClick: () -> Unit) {
    val colors = Chief.colors
    // The spoken label joins title and value. "Security" with "" reads "Security", while
    // "Security" with "On" reads "Security, On".
    Row(
        Modifier.fillMaxWidth().heightIn(min = Tokens.Size.target)
            .clickable(role = Role.Button, onClick = onClick)
            .semantics { contentDescription = if (value.isEmpty()) title else "$title, $value" },
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(Tokens.Space.s2),
    ) {
        ChiefText(title, ChiefType.ui, colors.text, Modifier.weight(1f), maxLines = 1)
        // An empty value draws no text, leaving only the title and the `›`.
        if (value.isNotEmpty()) ChiefText(value, ChiefType.small, colors.textSecondary, maxLines = 1)
        ChiefText("›", ChiefType.ui, colors.textMuted)
    }
}

/** The hairline between a panel's groups. */
@Composable
fun GroupLine() {
    // The line is only `Tokens.Border.hairline` tall and spans the full width.
    Box(Modifier.fillMaxWidth().height(Tokens.Border.hairline).background(Chief.colors.line))
}

/**
 * The people panel of a space: who is here and the agents each brings, with the sheets a row
 * opens. [mention] hands a picked person or agent to the composer; [openBoard] opens the Work board.
 */
@Composable
fun SpacePanelScreen(
    chat: ChatModel,
    space: String,
    openBoard: () -> Unit,
    openSettings: () -> Unit,
    mention: (SpaceMentionChoice) -> Unit,
    chatShows: () -> Unit,
    backLabel: String,
    problem: String?,
    back: () -> Unit,
) {
    // The panel requires a non-empty space id.
    pre(space.isNotEmpty()) { "a space" }
    val spaces = chat.spaces
    val colors = Chief.colors
    BackHandler(onBack = back)
    // This effect is keyed on `space`, so opening another space loads that space's people again.
    LaunchedEffect(space) { spaces.loadPeople(space) }
    // Also keyed on `space`, so a sheet left open for one space does not carry over to the next.
    var sheet by remember(space) { mutableStateOf<PanelSheet?>(null) }
    val scope = rememberCoroutineScope()
    // This stays null until the people have loaded. While it is null, the list shows progress and
    // the card and add-agent sheets are not drawn.
    val here = spaces.people[space]
    Column(Modifier.fillMaxWidth()) {
        PanelBar(title = "People & agents", backLabel = backLabel, onBack = back)
        Column(
            Modifier.fillMaxWidth().weight(1f, fill = false)
                .verticalScroll(rememberScrollState())
                .padding(horizontal = Tokens.Space.s4)
                .padding(bottom = Tokens.Space.s6),
        ) {
            ChiefText(spaces.name(space), ChiefType.subheading, colors.text, Modifier.padding(vertical = Tokens.Space.s3), maxLines = 2)
            problem?.let { ChatNote(it, NoteTone.WARN) }
            // Tapping "Done" clears the shared notice, which also clears it everywhere else it is
            // shown.
            spaces.notice?.let { ChatNote(it, action = "Done", onAction = { spaces.notice = null }) }
            if (here == null) {
                ChatProgress("Reading who's here…")
            } else {
                // Who is working comes from the space's collaboration feed; their runs from the
                // conversation open on this space.
                val work = rememberSpaceWork(chat, space)
                // The conversation thread is passed on only when the open conversation belongs to
                // this space. Otherwise it is null.
                val answer = chat.thread?.takeIf { spaces.open?.space == space }
                // Tapping a row opens a card sheet for whatever was tapped.
                PeopleGroup(spaces, space, here, work.got, answer, null, openBoard) { sheet = PanelSheet.Card(it) }
            }
            GroupLine()
            // These three rows pick a sheet. Settings hands over to the caller instead.
            MenuRow("Invite someone", "") { sheet = PanelSheet.Invite }
            MenuRow("Add an agent", "") { sheet = PanelSheet.AddAgent }
            MenuRow("Add a capability", "") { sheet = PanelSheet.AddCap }
            MenuRow("Settings", "", onClick = openSettings)
        }
    }
    // Because every sheet comes from this single `when`, only one sheet can ever be open.
    when (val open = sheet) {
        is PanelSheet.Card -> here?.let {
            // Each action checks its argument's type before acting. Edit applies only to an agent
            // whose `yours` is true, and it replaces the card with the edit sheet.
            val actions = CardActions(
                mention = { choice -> if (choice is SpaceMentionChoice) mention(choice) },
                message = { person -> if (person is SpacePerson) scope.launch { startPersonChat(chat, person, chatShows) } },
                edit = { agent -> if (agent is SpaceAgent && agent.yours) sheet = PanelSheet.Edit(agent) },
                openWorking = openBoard,
            )
            // The sheet is cleared only if it is still this same card. If edit has already swapped
            // in an edit sheet, a late dismiss from the card leaves that edit sheet open.
            PersonCardSheet(spaces, space, it, open.target, actions) { if (sheet === open) sheet = null }
        }
        is PanelSheet.Edit -> EditAgentSheet(spaces, space, open.agent) { sheet = null }
        PanelSheet.Invite -> InviteSheet(chat, space) { sheet = null }
        // As the chat's menu opens it: the picker scrolls itself, so no scrolling sheet holds it.
        PanelSheet.AddCap -> ModalBottomSheet(
            onDismissRequest = { sheet = null },
            sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
            containerColor = Chief.colors.bg,
        ) { SpaceAddCap(spaces, SpaceDiscussionRef(space, "main")) { sheet = null } }
        // `AddAgent` and `Add` open the same picker. Both its done and its cancel callbacks close
        // the sheet.
        PanelSheet.AddAgent, PanelSheet.Add -> here?.let {
            ChiefSheet(PanelWords.addTitle(spaces.name(space)), onDismiss = { sheet = null }) {
                Column(Modifier.padding(horizontal = Tokens.Space.s5)) {
                    SpaceAddAgentPicker(spaces, space, it, null, { sheet = null }, { sheet = null })
                }
            }
        }
        // When no sheet is chosen, nothing extra is drawn.
        null -> {}
    }
}

/** The settings page of a space's people panel: its security and who reaches it. */
@Composable
fun SpacePanelSettings(chat: ChatModel, space: String, openSecurity: () -> Unit, back: () -> Unit) {
    // The settings page requires a non-empty space id.
    pre(space.isNotEmpty()) { "a space" }
    val openAccess = LocalOpenAccess.current
    BackHandler(onBack = back)
    Column(Modifier.fillMaxWidth()) {
        PanelBar(title = "Settings", backLabel = "Back to People and agents", onBack = back)
        Column(
            Modifier.fillMaxWidth().weight(1f, fill = false)
                .verticalScroll(rememberScrollState())
                .padding(horizontal = Tokens.Space.s4)
                .padding(top = Tokens.Space.s2, bottom = Tokens.Space.s6),
        ) {
            MenuRow("Security", "", onClick = openSecurity)
            // Access is opened through the shell's `LocalOpenAccess`, which receives this space's
            // id.
            MenuRow("Access", "") { openAccess(space) }
        }
    }
}
