/*
 * Draws one space's tree of people and their agents in Compose. For each person it shows a row,
 * then a note if they give less than the space's defaults, then their busy agents, their named
 * sessions, and their quiet agents folded into one line. PeopleGroup builds the tree through
 * PeopleTreeWords.tree and holds the state for unfolded people, the full list and the agent being
 * edited; all of it is remembered per space, so it resets when the space changes. Every agent line
 * shares one TreeStops, which supplies the Stop action and note for each row. Click handlers
 * inside text links catch Boundary exceptions and pass them to Boundary.workEnded; any other
 * exception is rethrown.
 */
package ai.selrira.chief.places.spaces

import ai.selrira.chief.client.places.CollaborationParticipant
import ai.selrira.chief.client.places.SpaceAgent
import ai.selrira.chief.client.places.SpaceNamedSession
import ai.selrira.chief.client.places.SpacePeople
import ai.selrira.chief.client.places.SpacePerson
import ai.selrira.chief.contract.Boundary
import ai.selrira.chief.contract.post
import ai.selrira.chief.contract.pre
import ai.selrira.chief.guard.clickable
import ai.selrira.chief.guard.combinedClickable
import ai.selrira.chief.guard.DropdownMenuItem
import ai.selrira.chief.guard.rememberCoroutineScope
import ai.selrira.chief.guard.semantics
import ai.selrira.chief.places.LocalPeople
import ai.selrira.chief.places.chat.ChatListeningModeSheet
import ai.selrira.chief.places.chat.ChatThread
import ai.selrira.chief.places.chat.LocalChatListening
import ai.selrira.chief.places.agents.AgentTextSheet
import ai.selrira.chief.shell.LocalShellAccount
import ai.selrira.chief.theme.Chief
import ai.selrira.chief.theme.ChiefType
import ai.selrira.chief.theme.ChiefText
import ai.selrira.chief.theme.Eyebrow
import ai.selrira.chief.theme.PersonAvatar
import ai.selrira.chief.theme.Tokens

import android.os.SystemClock

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.Text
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
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.text.LinkAnnotation
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextLinkStyles
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.text.withLink
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp

import kotlinx.coroutines.launch

/** How far the lines under a person sit in. */
internal val INDENT = 32.dp

/**
 * One agent under a person. A tap opens the agent's card, or the Work board through seeAll when
 * the row has no agent. A long-press sets acts, which opens a menu with Open, with Stop only when
 * stops has an action for the row, and with Edit only on an agent you own. The level comes from
 * model.levelHere, and a blank name counts as no level. When the agent is paused here, the label
 * becomes, for example, "Helper · paused here".
 */
@Composable
private fun AgentLine(
    model: SpacesModel,
    space: String,
    row: TreeRow,
    stops: TreeStops,
    seeAll: () -> Unit,
    onCard: (CardTarget) -> Unit,
    onEdit: (SpaceAgent) -> Unit,
) {
    val colors = Chief.colors
    // Keyed on row.key, so a slot reused for a different row starts with its menu closed.
    var acts by remember(row.key) { mutableStateOf(false) }
    // Null when this row cannot be stopped; the menu then leaves out Stop.
    val stop = stops.of(row)
    // An empty string means no status shape or words, and the description is then the name alone.
    val facts = PeopleTreeWords.status(row)
    val agent = row.agent
    // A plain interactive row, like every other row in this tree — not a card.
    // The status rides in the row's accessibility description, and the set
    // of actions lives behind a long-press (Open · Stop · Edit).
    val level = agent?.let { model.levelHere(space, it) }?.name?.takeIf { it.isNotEmpty() }
        ?.let { name -> if (agent.pausedHere) "$name · paused here" else name }
    // False for a row without an agent, so Edit and the level link need an agent marked yours.
    val mine = agent?.yours == true
    Box(Modifier.fillMaxWidth()) {
        Column(
            Modifier
                .fillMaxWidth()
                .combinedClickable(
                    onLongClickLabel = "Show Open, Stop and Edit",
                    onLongClick = { acts = true },
                    onClickLabel = if (agent != null) "Open the card" else "Open the Work board",
                    onClick = { if (agent != null) onCard(CardTarget.Agent(agent, row)) else seeAll() },
                )
                .padding(start = INDENT, top = 6.dp, bottom = 6.dp),
        ) {
            Row(
                Modifier.semantics(mergeDescendants = true) {
                    // The spoken label joins the name and status, for example "Scout" and
                    // "working" give "Scout, working".
                    contentDescription = row.name + if (facts.isNotEmpty()) ", $facts" else ""
                },
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The weight gives the name the spare width and lets it end in an ellipsis, which
                // keeps the status pinned at the right.
                Text(
                    row.name, Modifier.weight(1f), colors.text,
                    overflow = TextOverflow.Ellipsis, maxLines = 1,
                    style = ChiefType.ui.text.copy(fontWeight = FontWeight.Medium),
                )
                if (facts.isNotEmpty()) {
                    Row(Modifier.padding(start = 10.dp), verticalAlignment = Alignment.CenterVertically) {
                        StatusShape(row)
                        // Accent colour marks a row that waits on you; every other status is
                        // muted.
                        ChiefText(
                            facts, ChiefType.mono,
                            if (row.waitsOnYou) colors.accentText else colors.textMuted,
                            modifier = Modifier.padding(start = 6.dp), maxLines = 1,
                        )
                    }
                }
            }
            // What it is doing here and for whom, in one line. On an agent you own,
            // the level opens its editor.
            val onLevel = if (agent != null && agent.yours) { { onEdit(agent) } } else null
            // The level text is passed as DoingLine's space parameter. onLevel is non-null only
            // for your own agents, so only their level becomes a link.
            DoingLine(row, level, onLevel)
            ReachNote(agent?.levelWarning)
            // A note from TreeStops for this row, when there is one, sits beneath the row in
            // smaller text.
            stops.note(row)?.let {
                ChiefText(it, ChiefType.small, colors.textSecondary, modifier = Modifier.padding(top = 2.dp))
            }
        }
        // The menu is anchored in the surrounding Box, so it opens over the row. Dismissing it
        // clears acts.
        DropdownMenu(acts, { acts = false }, modifier = Modifier.background(colors.surface)) {
            // Every item closes the menu first and then acts, so the menu is already closed when a
            // card or sheet opens.
            DropdownMenuItem(
                { ChiefText("Open", ChiefType.ui, colors.text) },
                { acts = false; if (agent != null) onCard(CardTarget.Agent(agent, row)) else seeAll() },
            )
            stop?.let { run ->
                DropdownMenuItem(
                    { ChiefText("Stop", ChiefType.ui, colors.text) },
                    { acts = false; run() },
                )
            }
            if (mine && agent != null) {
                DropdownMenuItem(
                    { ChiefText("Edit", ChiefType.ui, colors.text) },
                    { acts = false; onEdit(agent) },
                )
            }
        }
    }
}

/** What an agent's state is, in a shape: a filled dot while it works, a filled
 * diamond when something waits on you, a hollow diamond otherwise, and a hollow
 * ring when it is quiet or unknown. */
@Composable
internal fun StatusShape(row: TreeRow?) {
    val colors = Chief.colors
    Box(Modifier.size(8.dp), contentAlignment = Alignment.Center) {
        // A null row and a quiet row both get the hollow ring. WORKING is checked before
        // waitsOnYou, so a working agent that also waits on you still shows the filled dot.
        if (row == null || row.status == TreeStatus.QUIET) {
            Box(Modifier.size(7.dp).border(1.2.dp, colors.textMuted, CircleShape))
        } else when {
            row.status == TreeStatus.WORKING ->
                Box(Modifier.size(8.dp).background(colors.success, CircleShape))
            // The diamond is a 6dp square turned by 45 degrees inside the 8dp box.
            row.waitsOnYou ->
                Box(Modifier.size(6.dp).rotate(45f).background(colors.accent))
            else ->
                Box(Modifier.size(6.dp).rotate(45f).border(1.2.dp, colors.textSecondary))
        }
    }
}

/**
 * One person's row: avatar, name ("You" for yourself) and the words for their agent count. A tap
 * opens their card with that count. On your own row, when reachable and a listening state is
 * provided, the current mode appears with a ▾ that opens ChatListeningModeSheet. Otherwise a guest
 * gets a Guest badge. It ends with a check that the person is in everyone, matched by id.
 */
@Composable
private fun PersonRow(
    person: TreePerson,
    everyone: List<SpacePerson>,
    reachable: Boolean,
    onCard: (CardTarget) -> Unit,
) {
    val colors = Chief.colors
    val p = person.person
    val chiefListening = LocalChatListening.current
    // Your picture comes from your account, anyone else's from the people map;
    // either falls back to the one the space has.
    val picture = if (p.you) LocalShellAccount.current?.person?.face?.picture ?: p.picture else LocalPeople.current?.picture(p.id) ?: p.picture
    val name = if (p.you) "You" else p.name
    val tokens = PeopleTreeWords.agents(person.count)
    // Whether the listening sheet is open. It is keyed by person id, so it never carries over to
    // another person.
    var here by remember(p.id) { mutableStateOf(false) }
    Row(
        Modifier
            .fillMaxWidth()
            .heightIn(min = Tokens.Size.target)
            .clickable(onClickLabel = "Open the card", role = Role.Button) {
                onCard(CardTarget.Person(p, person.count))
            }
            .semantics(mergeDescendants = true) {
                // The label reads the name, then the count words, then ", guest" for a guest.
                contentDescription = name + ", " + tokens + if (p.guest) ", guest" else ""
            },
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        PersonAvatar(p.name, picture, p.you, size = Tokens.Size.avatarSmall)
        Row(Modifier.weight(1f), verticalAlignment = Alignment.CenterVertically) {
            ChiefText(name, ChiefType.ui, colors.text, maxLines = 1)
            ChiefText(tokens, ChiefType.small, colors.textMuted, modifier = Modifier.padding(start = 6.dp), maxLines = 1)
        }
        // On your own row, your Chief's listening mode, changeable from here.
        if (p.you && reachable && chiefListening != null) {
            // This label has its own click handler and touch height, so tapping it opens the
            // listening sheet instead of the card.
            ChiefText(
                chiefListening.modeWords + " ▾", ChiefType.small, colors.textSecondary,
                modifier = Modifier
                    .heightIn(min = Tokens.Size.target)
                    .clickable(onClickLabel = "Change", role = Role.Button) { here = true }
                    .semantics {
                        contentDescription = "Your Chief here: " + chiefListening.modeWords + ". Change"
                    }
                    .padding(top = 12.dp),
                maxLines = 1,
            )
        } else if (p.guest) {
            // A guest badge shows only when the listening mode is not shown, which covers everyone
            // but yourself.
            SpaceBadge("Guest")
        }
    }
    // The sheet is composed after the row while here is true; closing it sets here back to false.
    if (here && chiefListening != null) ChatListeningModeSheet(chiefListening) { here = false }
    val inSpace = everyone.any { it.id == p.id }
    // PeopleGroup passes shown.people here, the same list the tree was built from.
    post(inSpace) { "a person in the space" }
}

/** A sub-head with an optional trailing word, tappable when given an action. */
@Composable
internal fun GroupHead(label: String, trailing: String?, onTrailing: (() -> Unit)?) {
    // A blank label breaks the contract.
    pre(label.isNotBlank()) { "a label" }
    val colors = Chief.colors
    Row(Modifier.fillMaxWidth().heightIn(min = Tokens.Size.target), verticalAlignment = Alignment.CenterVertically) {
        Eyebrow(label, Modifier.weight(1f))
        trailing?.let {
            val open = onTrailing
            // With an action, the word is a button padded up to touch height. Without one, it is
            // plain muted mono text. When trailing is null, nothing is drawn.
            if (open != null) {
                ChiefText(
                    it, ChiefType.small, colors.textSecondary,
                    modifier = Modifier.heightIn(min = Tokens.Size.target)
                        .clickable(role = Role.Button, onClick = open)
                        .padding(start = 12.dp, top = 12.dp),
                    maxLines = 1,
                )
            } else {
                ChiefText(it, ChiefType.mono, colors.textMuted, maxLines = 1)
            }
        }
    }
}

/**
 * Lays out the whole tree for one space. The space must be non-blank and must match here.spaceId.
 * The access map's entry for the space is preferred when its own spaceId matches; otherwise here
 * is used. Only five people show until "See all" is tapped. The agent sheet is composed after the
 * column, over the tree.
 */
@Composable
internal fun PeopleGroup(
    spaces: SpacesModel,
    space: String,
    here: SpacePeople,
    everyone: List<CollaborationParticipant>?,
    answer: ChatThread?,
    stopWords: String?,
    seeAll: () -> Unit,
    card: (CardTarget) -> Unit,
) {
    // Catches a people list passed in for a different space than the one named.
    pre(space.isNotBlank() && here.spaceId == space) { "this exact space's people" }
    val colors = Chief.colors
    // The space's people from the access map, when they are for this space.
    val shown = spaces.access[space]?.takeIf { m -> m.spaceId == space } ?: here
    // Only a member who is not a guest can change their Chief's listening here.
    val me = here.me
    // A guest or a missing self cannot change the listening mode, so PersonRow hides the mode
    // label.
    val mineReachable = me != null && !me.guest
    // Read on each recomposition and passed into the tree, so time-based words are computed
    // against the moment of composition.
    val now = SystemClock.elapsedRealtime()
    // Without a chat thread, or without a page, the tree is built with no work items.
    val cast = PeopleTreeWords.tree(shown, everyone, now, answer?.page?.work ?: emptyList())
    // Folding is per person.
    val open = remember(space) { mutableStateOf(emptySet<String>()) }
    // Only the first five people show until "See all" is tapped.
    var fullTree by remember(space) { mutableStateOf(false) }
    // The agent whose settings sheet is open, if any.
    var editing by remember(space) { mutableStateOf<SpaceAgent?>(null) }
    // Rebuilt on each recomposition from the current thread and stop words, using this
    // composable's coroutine scope.
    val stops = TreeStops(answer, stopWords, rememberCoroutineScope())
    // Setting editing opens EditAgentSheet at the end of this function.
    val editAgent: (SpaceAgent) -> Unit = { editing = it }
    Column(verticalArrangement = Arrangement.Top, modifier = Modifier.fillMaxWidth()) {
        // The trailing "Work board ›" calls seeAll, the same action an agent row without an agent
        // takes.
        GroupHead("People & agents", "Work board ›", onTrailing = seeAll)
        // With eight people, only the first five are laid out, and the line below reads "See all ›
        // 3 more".
        val rows = if (fullTree) cast.people else cast.people.take(5)
        rows.forEach { tp ->
            val p = tp.person
            // shown.people goes in as everyone, which is the list PersonRow's post check searches.
            PersonRow(tp, shown.people, mineReachable, card)
            // Someone else giving less than the space's defaults, stated beneath them.
            p.access?.less?.takeIf { it.isNotBlank() && !p.you }
                ?.let { UnevenLine(spaces, space, p, it) }
            // Busy agents always show; only quiet ones fold.
            val tree = tp.busy
            tree.forEach { row ->
                AgentLine(spaces, space, row, stops, seeAll, card, editAgent)
            }
            // The named sessions of this person in the space.
            PeopleTreeWords.sessionsOf(p, shown.people, shown.sessions).forEach { sess -> SessionLine(spaces, space, sess) }
            // Their quiet agents fold into one line until opened.
            if (tp.quiet.isNotEmpty()) {
                // A person is unfolded when their id is in the open set.
                val expanded = p.id in open.value
                if (expanded) {
                    tp.quiet.forEach { row ->
                        AgentLine(spaces, space, row, stops, seeAll, card, editAgent)
                    }
                }
                ChiefText(
                    PeopleTreeWords.quiet(tp.quiet.map { row -> row.name }),
                    ChiefType.small, colors.textMuted,
                    // The disclosure announces its state.
                    modifier = Modifier
                        .fillMaxWidth()
                        .clickable(onClickLabel = if (expanded) "Fold the quiet agents" else "Show the quiet agents", role = Role.Button) {
                            // Each tap stores a new set that adds or removes this id, so the state
                            // change triggers recomposition.
                            open.value = if (expanded) open.value - p.id else open.value + p.id
                        }
                        .semantics {
                            // Screen readers hear Expanded or Collapsed along with the action
                            // label.
                            stateDescription = if (expanded) "Expanded" else "Collapsed"
                        }
                        .padding(start = INDENT, top = 2.dp, bottom = 8.dp),
                    maxLines = 1,
                )
            }
        }
        // Once tapped, fullTree stays true until the space changes; nothing here goes back to
        // five.
        if (!fullTree && cast.people.size > 5) {
            ChiefText(
                "See all › ${cast.people.size - 5} more",
                ChiefType.small, colors.textSecondary,
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(min = Tokens.Size.target)
                    .clickable(role = Role.Button) { fullTree = true }
                    .padding(top = 12.dp),
            )
        }
    }
    // Editing an agent opens its sheet over the tree.
    val edited = editing
    if (edited != null) {
        // Closing the sheet clears editing, which removes it.
        EditAgentSheet(spaces, space, edited) { editing = null }
    }
}

/** A named session as a line: its name, "Here", and its last reply. Tapping the
 *  line asks the session. */
@Composable
private fun SessionLine(model: SpacesModel, space: String, session: SpaceNamedSession) {
    // The space id must be non-empty.
    pre(space.isNotEmpty()) { "a space's session" }
    val colors = Chief.colors
    val scope = rememberCoroutineScope()
    // Both values are keyed on the session's contextId, so a different session starts closed and
    // with no reply.
    var asking by remember(session.contextId) { mutableStateOf(false) }
    var said by remember(session.contextId) { mutableStateOf<String?>(null) }
    Column(
        Modifier
            .fillMaxWidth()
            .clickable(onClickLabel = "Ask ${session.name}", role = Role.Button) { asking = true }
            .padding(start = INDENT, top = 6.dp, bottom = 6.dp),
    ) {
        Text(
            session.name, color = colors.text,
            overflow = TextOverflow.Ellipsis, maxLines = 1,
            style = ChiefType.ui.text.copy(fontWeight = FontWeight.Medium),
        )
        ChiefText("Here", ChiefType.small, colors.text, modifier = Modifier.padding(top = 2.dp), maxLines = 1)
        // The last reply, shown only after an ask in this composition has returned one.
        said?.let { reply ->
            ChiefText(reply, ChiefType.small, colors.textSecondary)
        }
    }
    if (asking) {
        // Cancel and send both close the sheet. Sending then starts askSession in this scope, and
        // its callback stores the reply in said.
        AgentTextSheet(
            "Ask ${session.name}",
            "Your words go into this space as @${session.name}, and to that session directly.",
            "",
            9000,
            "Ask",
            { asking = false },
            { words ->
                asking = false
                scope.launch { askSession(model, space, session, words, { said = it }) }
            },
        )
    }
}

/** Someone else in this space gives less than the space's defaults: said beneath
 *  them, with a link to ask them for the same. */
@Composable
private fun UnevenLine(model: SpacesModel, space: String, person: SpacePerson, giving: String) {
    // Only someone else, with a non-blank description of what they give, may be shown here.
    pre(!person.you && giving.isNotBlank()) { "someone else, giving less" }
    val colors = Chief.colors
    val scope = rememberCoroutineScope()
    // One ask at a time; once answered, the link gives way to the answer.
    var asking by remember(person.id) { mutableStateOf(false) }
    var said by remember(person.id) { mutableStateOf<String?>(null) }
    // The last failure message, shown in warning colour beneath the line. It is cleared when a new
    // ask starts.
    var err by remember(person.id) { mutableStateOf<String?>(null) }
    // Ignores taps while an ask is running or after an answer has come back. The last callback
    // lets askUneven set asking itself.
    val ask = {
        if (!asking && said == null) {
            asking = true
            err = null
            scope.launch { askUneven(model, space, person, { said = it }, { err = it }, { asking = it }) }
        }
    }
    Column(
        Modifier.fillMaxWidth().padding(start = INDENT, bottom = 6.dp),
    ) {
        Text(
            buildAnnotatedString {
                // Starts with the words for what they give. After " · " comes either the answer or
                // the "Ask for the same" link.
                append(PeopleTreeWords.uneven(giving))
                val got = said
                if (got != null) {
                    append(" · $got")
                } else {
                    append(" · ")
                    withLink(
                        androidx.compose.ui.text.LinkAnnotation.Clickable(
                            "ask-same",
                            androidx.compose.ui.text.TextLinkStyles(androidx.compose.ui.text.SpanStyle(color = colors.accentText)),
                            {
                                // A Boundary exception from the ask is reported through
                                // Boundary.workEnded, and anything else is rethrown.
                                try {
                                    ask()
                                } catch (e: Throwable) {
                                    if (!Boundary.contains(e)) throw e
                                    Boundary.workEnded()
                                }
                            },
                        ),
                    ) { append("Ask for the same") }
                }
            },
            color = colors.textSecondary,
            style = ChiefType.small.text,
        )
        err?.let { failure ->
            ChiefText(failure, ChiefType.small, colors.warning)
        }
    }
}

/** Under an agent: its level here (a link when it opens the editor), then what
 *  it is doing and for whom. Shows nothing when there is neither. */
@Composable
private fun DoingLine(row: TreeRow, space: String?, onOpen: (() -> Unit)?) {
    // The level text comes in as space. It becomes an underlined link only when onOpen is given.
    val colors = Chief.colors
    val text = buildAnnotatedString {
        if (space != null) {
            if (onOpen != null) {
                withLink(
                    LinkAnnotation.Clickable(
                        "level",
                        TextLinkStyles(SpanStyle(color = colors.text, textDecoration = TextDecoration.Underline)),
                        {
                            // Same handling as the other links: Boundary exceptions go to
                            // workEnded, and the rest are rethrown.
                            try {
                                onOpen()
                            } catch (e: Throwable) {
                                if (!Boundary.contains(e)) throw e
                                Boundary.workEnded()
                            }
                        },
                    ),
                ) { append(space) }
            } else {
                withStyle(SpanStyle(color = colors.text)) { append(space) }
            }
        }
        // With both parts, the line reads "level · task for whom". With only a task, there is no
        // separator.
        row.doing?.let { task ->
            if (space != null) append(" · ")
            append(PeopleTreeWords.forWhom(task, row.asker))
        }
    }
    // With neither part, nothing is composed and no gap is left.
    if (text.isEmpty()) return
    Text(text, Modifier.padding(top = 2.dp), colors.textSecondary, overflow = TextOverflow.Ellipsis, maxLines = 1, style = ChiefType.small.text)
}

/** What a badge says must be said. */
@Composable
internal fun SpaceBadge(words: String, warning: Boolean = false, modifier: Modifier = Modifier) {
    // An empty or blank badge breaks the contract.
    pre(words.isNotBlank()) { "a badge says something" }
    val colors = Chief.colors
    // A warning badge uses the warning text colour on warningSoft; any other badge uses
    // textSecondary on subtle.
    ChiefText(
        words, ChiefType.label.at(10.9f),
        if (warning) colors.warning else colors.textSecondary,
        modifier = modifier
            .background(if (warning) colors.warningSoft else colors.subtle, RoundedCornerShape(Tokens.Radius.sm))
            .padding(horizontal = 6.dp, vertical = 1.dp),
        maxLines = 1,
    )
}
