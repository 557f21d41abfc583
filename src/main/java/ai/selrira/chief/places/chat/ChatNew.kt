/*
 * Builds the New flow in Compose: a plus button, a sheet of choices listed by NewWords.shown, and
 * two full-screen composers that share NewScreen's dialog chrome. The sheet closes itself before
 * it reports the picked id, so the caller decides what opens next. TellChiefScreen keeps a saved
 * draft and passes the trimmed words to tell. MessageSomeoneScreen loads contacts and agent
 * choices from ChatModel and filters them by what is typed. A tap then opens a DM, starts a
 * conversation by email, or switches the chat to its Agents surface.
 */
package ai.selrira.chief.places.chat

import ai.selrira.chief.client.places.AgentKind
import ai.selrira.chief.places.agents.AgentSquare
import ai.selrira.chief.theme.PersonAvatar

import ai.selrira.chief.client.places.AgentSummary
import ai.selrira.chief.contract.pre
import ai.selrira.chief.guard.BackHandler
import ai.selrira.chief.guard.Checkbox
import ai.selrira.chief.guard.Dialog
import ai.selrira.chief.guard.KeyboardActions
import ai.selrira.chief.guard.LaunchedEffect
import ai.selrira.chief.guard.clickable
import ai.selrira.chief.guard.semantics
import ai.selrira.chief.theme.ButtonKind
import ai.selrira.chief.theme.Chief
import ai.selrira.chief.theme.ChiefButton
import ai.selrira.chief.theme.ChiefField
import ai.selrira.chief.theme.ChiefIcon
import ai.selrira.chief.theme.ChiefIconView
import ai.selrira.chief.theme.ChiefSheet
import ai.selrira.chief.theme.ChiefText
import ai.selrira.chief.theme.ChiefType
import ai.selrira.chief.theme.Eyebrow
import ai.selrira.chief.theme.HaloMark
import ai.selrira.chief.theme.Tokens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.ime
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.union
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CheckboxDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.DialogProperties

import kotlinx.coroutines.launch

/*
 * ChatNew: the screens the New button opens. A ChiefSheet for choosing,
 * full-screen for composing.
 */

// The New button: one plus glyph.
@Composable
fun NewButton(open: () -> Unit) {
    val c = Chief.colors
    // The outer box is TOUCH in size, so the tap area is larger than the 34dp tile drawn inside
    // it; the content description gives this icon-only button a spoken name.
    Box(
        modifier = Modifier.size(TOUCH)
            .clickable(role = Role.Button, onClick = open)
            .semantics { contentDescription = "New" },
        contentAlignment = Alignment.Center,
    ) {
        Box(
            modifier = Modifier.size(34.dp)
                .background(c.surface, RoundedCornerShape(Tokens.Radius.md))
                .border(Tokens.Border.hairline, c.lineStrong, RoundedCornerShape(Tokens.Radius.md)),
            contentAlignment = Alignment.Center,
        ) {
            ChiefIconView(ChiefIcon.PLUS, c.text, Tokens.Size.iconSmall)
        }
    }
}

// A tick with its words and what it does.
@Composable
fun NewCheck(words: String, sub: String?, checked: Boolean, indented: Boolean = false, change: (Boolean) -> Unit) {
    // Requires a non-empty label, since the tick would otherwise have nothing to read.
    pre(words.isNotEmpty()) { "a tick says what it does" }
    val c = Chief.colors
    // The whole row is the tap target and reports the opposite of checked through change. The
    // caller holds the state, so the tick shows only the checked value it is given.
    Row(
        modifier = Modifier.fillMaxWidth()
            .heightIn(min = TOUCH)
            .clickable(role = Role.Checkbox) { change(!checked) }
            .padding(start = if (indented) 28.dp else 0.dp),
        horizontalArrangement = Arrangement.spacedBy(Tokens.Space.s2),
        verticalAlignment = Alignment.Top,
    ) {
        // onCheckedChange is null, so the box takes no taps of its own and the row's clickable is
        // the one toggle handler.
        Checkbox(checked = checked, onCheckedChange = null, modifier = Modifier.size(24.dp),
            colors = CheckboxDefaults.colors(checkedColor = c.accent, uncheckedColor = c.lineStrong))
        Column(Modifier.weight(1f).padding(top = 2.dp), verticalArrangement = Arrangement.spacedBy(2.dp)) {
            ChiefText(words, ChiefType.ui.at(15f), c.text)
            // The line under the label appears only when sub is neither null nor empty.
            if (!sub.isNullOrEmpty()) ChiefText(sub, ChiefType.small.at(13f), c.textMuted)
        }
    }
}

// A card holding a group of rows.
@Composable
fun NewList(rows: @Composable ColumnScope.() -> Unit) {
    val c = Chief.colors
    // Draws only the card; callers place their own dividers between rows.
    Column(
        modifier = Modifier.fillMaxWidth()
            .background(c.surface, RoundedCornerShape(Tokens.Radius.md))
            .border(Tokens.Border.hairline, c.line, RoundedCornerShape(Tokens.Radius.md)),
    ) { rows() }
}

// One row: what leads it, a name with an optional line under it, and what a tap does.
@Composable
fun NewPersonRow(name: String, sub: String?, go: String, lead: @Composable () -> Unit,
                 tap: () -> Unit) {
    // Both the name and the tap label must be non-empty, because both go into the spoken
    // description.
    pre(name.isNotEmpty() && go.isNotEmpty()) { "a row names who and what a tap does" }
    val c = Chief.colors
    // The spoken description joins name and go and drops a trailing " ›". For example, name
    // "scout" with go "Open ›" is read as "scout. Open".
    Row(
        modifier = Modifier.fillMaxWidth()
            .heightIn(min = TOUCH)
            .clickable(role = Role.Button, onClick = tap)
            .semantics(mergeDescendants = true) { contentDescription = "$name. ${go.removeSuffix(" \u203a")}" }
            .padding(horizontal = 12.dp, vertical = 8.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        lead()
        // The weighted column takes the width left over between lead and go, so the go label stays
        // at the row's end.
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(1.dp)) {
            // A single line keeps every row the same height when a name is long.
            ChiefText(name, ChiefType.ui.at(15f), c.text, maxLines = 1)
            if (!sub.isNullOrEmpty()) ChiefText(sub, ChiefType.small, c.textMuted, maxLines = 1)
        }
        ChiefText(go, ChiefType.ui.at(13f), c.accentText)
    }
}

// The chooser, fed by NewWords.shown.
@Composable
fun NewSheet(space: String?, close: () -> Unit, pick: (NewWords.Id) -> Unit) {
    val c = Chief.colors
    ChiefSheet(title = "New", onDismiss = close) {
        // Entries come from NewWords.shown(space) in its order; space may be null.
        NewWords.shown(space).forEach { k ->
            if (k.id == NewWords.Id.CHIEF || k.id == NewWords.Id.AGENT) {
                Box(Modifier.fillMaxWidth().padding(horizontal = Tokens.Space.s5, vertical = 2.dp)
                    .heightIn(min = 1.dp).background(c.line))
            }
            // A tap closes the sheet first and then passes the entry's id to pick.
            Row(
                modifier = Modifier.fillMaxWidth()
                    .heightIn(min = TOUCH)
                    .clickable(role = Role.Button) { close(); pick(k.id) }
                    .semantics(mergeDescendants = true) { contentDescription = "${k.title}. ${k.what}" }
                    .padding(horizontal = Tokens.Space.s5, vertical = 10.dp),
                horizontalArrangement = Arrangement.spacedBy(Tokens.Space.s3),
                verticalAlignment = Alignment.Top,
            ) {
                Box(
                    modifier = Modifier.size(30.dp).background(c.sunken, RoundedCornerShape(8.dp)),
                    contentAlignment = Alignment.Center,
                ) {
                    // An entry with no icon shows HaloMark instead.
                    if (k.icon == null) HaloMark(16.dp)
                    else ChiefIconView(k.icon, c.accentText, 15.dp)
                }
                Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                    ChiefText(k.title, ChiefType.uiStrong.at(15f), c.text)
                    ChiefText(k.what, ChiefType.small.at(13f), c.textMuted)
                }
            }
        }
    }
}

// The chrome shared by the two composers.
@Composable
fun NewScreen(title: String, sub: String, close: () -> Unit,
              content: @Composable ColumnScope.() -> Unit) {
    // Both the title and the line under it must be non-empty.
    pre(title.isNotEmpty() && sub.isNotEmpty()) { "a screen says what it is" }
    val c = Chief.colors
    // Turning off the platform width and decorFitsSystemWindows lets the dialog fill the screen
    // and apply the insets itself.
    Dialog(
        onDismissRequest = close,
        properties = DialogProperties(usePlatformDefaultWidth = false, decorFitsSystemWindows = false),
    ) {
        // The system back gesture calls close, like the back arrow and a dismiss request.
        BackHandler(onBack = close)
        // Pads for the status bar at the top and for the keyboard or navigation bar at the bottom,
        // so fields and buttons stay above the keyboard.
        Column(
            modifier = Modifier.fillMaxSize()
                .background(c.bg)
                .statusBarsPadding()
                .windowInsetsPadding(WindowInsets.ime.union(WindowInsets.navigationBars)),
        ) {
            Row(
                modifier = Modifier.fillMaxWidth().heightIn(min = 56.dp).padding(horizontal = 4.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Box(
                    modifier = Modifier.size(Tokens.Size.target)
                        .clickable(role = Role.Button, onClick = close)
                        .semantics { contentDescription = "Back" },
                    contentAlignment = Alignment.Center,
                ) { ChiefIconView(ChiefIcon.BACK, c.text) }
            }
            // weight(1f) gives the body the height left under the top bar, and the body scrolls
            // when its content is taller than that.
            Column(
                modifier = Modifier.fillMaxWidth().weight(1f)
                    .verticalScroll(rememberScrollState())
                    .padding(horizontal = Tokens.Space.s4)
                    .padding(bottom = Tokens.Space.s6),
                verticalArrangement = Arrangement.spacedBy(Tokens.Space.s4),
            ) {
                Column(verticalArrangement = Arrangement.spacedBy(Tokens.Space.s1)) {
                    // The title is marked as a heading for screen readers.
                    ChiefText(title, ChiefType.title, c.text, Modifier.semantics { heading() })
                    ChiefText(sub, ChiefType.small, c.textSecondary)
                }
                content()
            }
        }
    }
}

// Hands the user's own words to Chief, in their chat.
@Composable
fun TellChiefScreen(tell: (String) -> Unit, close: () -> Unit) {
    val c = Chief.colors
    // rememberSaveable keeps the draft across configuration changes.
    var words by rememberSaveable { mutableStateOf("") }
    NewScreen(
        title = NewWords.title(NewWords.Id.SETUP),
        sub = "Say what you want: a space, an agent with a job, who to bring in. " +
            "Chief prepares it with you.",
        close = close,
    ) {
        Column(verticalArrangement = Arrangement.spacedBy(Tokens.Space.s1)) {
            ChiefText("In your words", ChiefType.uiStrong.at(14f), c.text)
            // Input is capped at 4000 characters; a longer paste keeps only its first 4000.
            ChiefField(
                value = words, onValueChange = { words = it.take(4000) },
                placeholder = "A space for the launch with Sam and @scout. My Chief asks me " +
                    "before it posts, and guests can see our calendar.",
                modifier = Modifier.fillMaxWidth().heightIn(min = 120.dp),
                singleLine = false,
                label = "In your words",
            )
        }
        ChiefText(
            "Your words go to your Chief, in your chat. For a space or an agent, Chief prepares " +
                "one review for you to set it up.",
            ChiefType.small, c.textSecondary,
        )
        Row(horizontalArrangement = Arrangement.spacedBy(Tokens.Space.s2),
            verticalAlignment = Alignment.Top) {
            // Sends the trimmed text, so text of only spaces does nothing. The screen closes
            // before tell receives the words.
            val send = {
                val s = words.trim()
                if (s.isNotEmpty()) { close(); tell(s) }
            }
            // isNotBlank matches send's trim check, so the button is disabled whenever send would
            // do nothing.
            ChiefButton(onClick = send, enabled = words.isNotBlank()) { ChiefText("Ask Chief") }
            ChiefButton(onClick = close, kind = ButtonKind.SECONDARY) { ChiefText("Cancel") }
        }
    }
}

// One conversation with one person or one agent; an email not on Chief gets an invitation.
@Composable
fun MessageSomeoneScreen(chat: ChatModel, close: () -> Unit) {
    val c = Chief.colors
    var typed by rememberSaveable { mutableStateOf("") }
    // The Bring your Chief tick starts on and feeds both openDm and messageSomeone.
    var withChief by rememberSaveable { mutableStateOf(true) }
    // Keyed on chat, so the loads run once for each ChatModel, contacts first and then agent
    // choices.
    LaunchedEffect(chat) { chat.loadContacts(); chat.loadAgentChoices() }
    // email is non-null only when the trimmed text passes MessageSomeone.isEmail; it enables both
    // the button and the Go key.
    val email = typed.trim().takeIf { MessageSomeone.isEmail(it) }
    // Does nothing without an email. Otherwise it closes the screen and launches messageSomeone in
    // chat.scope, so the work is not tied to the screen that close removes.
    val start = {
        if (email != null) {
            close()
            chat.scope.launch { chat.messageSomeone(toEmail = email, injectChief = withChief) }
        }
    }
    // Null contacts count as an empty list.
    val people = MessageSomeone.matching(chat.contacts.orEmpty(), typed.trim())
    // With nothing typed, every agent shows. Otherwise the trimmed text, minus one leading @, must
    // appear in the handle, ignoring case: "@Sc" matches "scout". Text of only spaces trims to
    // empty, which every handle contains.
    val agents = chat.agentChoices.orEmpty().filter {
        typed.isEmpty() || it.handle.contains(typed.trim().removePrefix("@"), ignoreCase = true)
    }
    NewScreen(
        title = NewWords.title(NewWords.Id.SOMEONE),
        sub = "A conversation with one person or one agent. To bring in more people, make a space.",
        close = close,
    ) {
        // Input is capped at 254 characters, and the keyboard's Go key calls start, as the button
        // does.
        ChiefField(
            value = typed,
            onValueChange = { typed = it.take(254) },
            placeholder = "Find a person or agent, or type an email",
            modifier = Modifier.fillMaxWidth(),
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email,
                imeAction = ImeAction.Go, autoCorrectEnabled = false),
            keyboardActions = KeyboardActions(onGo = { start() }),
            label = "Find a person or agent, or type an email",
        )
        Row(horizontalArrangement = Arrangement.spacedBy(Tokens.Space.s3),
            verticalAlignment = Alignment.CenterVertically) {
            ChiefButton(onClick = start, enabled = email != null) { ChiefText("Send the invitation") }
            ChiefText(
                "Someone not on Chief gets an invitation to talk with you here.",
                ChiefType.small, c.textSecondary, modifier = Modifier.weight(1f),
            )
        }
        // A notice from chat shows here until Done clears it.
        chat.notice?.let { ChatNote(it, action = "Done", onAction = { chat.notice = null }) }
        if (people.isNotEmpty()) {
            Eyebrow("People on Chief")
            NewList {
                // A divider goes before every row after the first.
                people.forEachIndexed { i, p ->
                    if (i > 0) Box(Modifier.fillMaxWidth().padding(horizontal = 12.dp)
                        .heightIn(min = 1.dp).background(c.line))
                    // A tap closes the screen and opens a DM with that contact's id and the
                    // current state of the tick.
                    NewPersonRow(
                        name = p.name, sub = p.via, go = "Message",
                        lead = {
                            PersonAvatar(p.name, p.picture, size = 30.dp)
                        },
                    ) { close(); chat.scope.launch { chat.openDm(p.id, withChief) } }
                }
            }
        }
        if (agents.isNotEmpty()) {
            Eyebrow("Your agents")
            NewList {
                agents.forEachIndexed { i, a: AgentSummary ->
                    if (i > 0) Box(Modifier.fillMaxWidth().padding(horizontal = 12.dp)
                        .heightIn(min = 1.dp).background(c.line))
                    // An agent row opens no conversation here; it closes the screen and switches
                    // the chat to its Agents surface.
                    MessageSomeoneAgentRow(a) { close(); chat.selectSurface(ChatSurface.Agents) }
                }
            }
        }
        NewCheck("Bring your Chief", "It answers when either of you mentions it.",
            withChief) { withChief = it }
    }
}

// One of the person's agents: its square, its handle, what it is for, and Open.
@Composable
fun MessageSomeoneAgentRow(agent: AgentSummary, open: () -> Unit) {
    NewPersonRow(
        name = agent.handle,
        sub = agent.purpose?.takeIf { it.isNotEmpty() } ?: "Your agent",
        go = "Open \u203a",
        lead = { AgentSquare(AgentKind.STANDING, agent.handle, 30.dp) },
        tap = open,
    )
}
