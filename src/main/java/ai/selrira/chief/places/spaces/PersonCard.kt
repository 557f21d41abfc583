/*
 * Shows a bottom sheet card for a person or an agent, always scoped to one space. PersonCardSheet
 * checks that the people list belongs to that space, opens a fully expanded sheet, and hands the
 * target to a person body or an agent body. Both bodies share a header, fact lines and an action
 * row, and every action closes the sheet before it calls into CardActions, the shell or the model.
 * Plain string helpers build the subtitle and count words and check their own postconditions.
 */
package ai.selrira.chief.places.spaces

import ai.selrira.chief.client.places.ChatApi
import ai.selrira.chief.client.places.SpaceAgent
import ai.selrira.chief.client.places.SpaceMentionTarget
import ai.selrira.chief.client.places.SpacePeople
import ai.selrira.chief.client.places.SpacePerson
import ai.selrira.chief.client.places.SpacesApi
import ai.selrira.chief.contract.ContractKind
import ai.selrira.chief.contract.check
import ai.selrira.chief.contract.pre
import ai.selrira.chief.guard.ModalBottomSheet
import ai.selrira.chief.guard.clickable
import ai.selrira.chief.guard.semantics
import ai.selrira.chief.places.LocalPeople
import ai.selrira.chief.shell.LocalOpenAgent
import ai.selrira.chief.shell.LocalShellAccount
import ai.selrira.chief.theme.AgentFace
import ai.selrira.chief.theme.AgentMark
import ai.selrira.chief.theme.Chief
import ai.selrira.chief.theme.ChiefText
import ai.selrira.chief.theme.ChiefType
import ai.selrira.chief.theme.FacePerson
import ai.selrira.chief.theme.PersonAvatar
import ai.selrira.chief.theme.Tokens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import kotlinx.coroutines.launch

/**
 * Who owns what, and where it lives: tap a face, hear the credits.
 *
 * One sheet for both kinds of card: a person's or an agent's, always for the space it was opened in.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun PersonCardSheet(
    spaces: SpacesModel,
    space: String,
    here: SpacePeople,
    target: CardTarget,
    actions: CardActions,
    close: () -> Unit,
) {
    // The people list must come from the same non-blank space id; a list from another space fails
    // here, before the sheet is drawn.
    pre(space.isNotBlank() && here.spaceId == space) { "a card in this exact space" }
    val colors = Chief.colors
    // The sheet skips its half-open stop, so it opens fully; a swipe or scrim tap calls close.
    ModalBottomSheet(
        onDismissRequest = close,
        sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
        containerColor = colors.surface,
    ) {
        Column(
            Modifier
                .fillMaxWidth()
                .padding(horizontal = Tokens.Space.s4)
                .padding(bottom = Tokens.Space.s5)
                .navigationBarsPadding(),
            verticalArrangement = Arrangement.spacedBy(Tokens.Space.s3),
        ) {
            // Only the agent body gets the model, space id and people list, since it alone looks
            // up levels and can remove an agent.
            when (target) {
                is CardTarget.Person -> PersonCardBody(target, actions, close)
                is CardTarget.Agent -> AgentCardBody(spaces, space, here, target, actions, close)
            }
        }
    }
}

@Composable
private fun PersonCardBody(
    target: CardTarget.Person,
    actions: CardActions,
    onDismiss: () -> Unit,
) {
    val colors = Chief.colors
    val person = target.person
    // Your own face comes from the signed-in account; anyone else's from the people map.
    val picture = if (person.you) {
        LocalShellAccount.current?.person?.face?.picture ?: person.picture
    } else {
        // LocalPeople may be absent or may have no picture for this id; either way the person's
        // own picture is used.
        LocalPeople.current?.picture(person.id) ?: person.picture
    }
    // Your own card is titled "You" rather than your name, and cardLine gives the subtitle.
    CardHead(
        avatar = { PersonAvatar(person.name, picture, person.you, 32.dp) },
        title = if (person.you) "You" else person.name,
        subtitle = cardLine(person),
    )
    ChiefText(cardAgents(target.agents), ChiefType.small, colors.textSecondary)
    if (person.guest) SpaceBadge("Guest")
    // Your own card has no actions, so no action row or divider is drawn.
    if (!person.you) {
        CardActionRow {
            CardAction("@Mention") {
                // The sheet is dismissed before the mention is handed on.
                onDismiss()
                actions.mention(SpaceMentionChoice(SpaceMentionTarget.Person(person.id), person.name))
            }
            // Guests can be mentioned but not messaged.
            if (!person.guest) CardAction("Message") {
                onDismiss()
                actions.message(person)
            }
        }
    }
}

@Composable
private fun AgentCardBody(
    model: SpacesModel,
    spaceId: String,
    people: SpacePeople,
    target: CardTarget.Agent,
    actions: CardActions,
    onDismiss: () -> Unit,
) {
    val colors = Chief.colors
    val openAgent = LocalOpenAgent.current
    val agent = target.agent
    val row = target.row
    val name = SpaceWords.agentName(agent)

    // The owner's face: yours from the signed-in account, someone else's from the people map,
    // else whatever picture the agent's owner came with.
    val ownerPicture = if (agent.yours) {
        LocalShellAccount.current?.person?.face?.picture ?: agent.owner.picture
    } else {
        // An owner with no userId skips the people lookup and falls back to the owner's picture.
        agent.owner.userId?.let { LocalPeople.current?.picture(it) } ?: agent.owner.picture
    }

    // Whose it is, then where it lives.
    val where = cardWhere(agent)
    // The place joins the owner words only when cardWhere returns text; for example, a where of
    // "on studio" adds " · on studio", and an empty where adds nothing.
    CardHead(
        avatar = {
            AgentFace(
                AgentMark.of(agent.isChief, agent.id, agent.name, agent.face),
                FacePerson(agent.owner.name, ownerPicture, agent.yours),
                32.dp,
                colors.surface,
            )
        },
        title = name,
        subtitle =
            SpaceWords.whose(agent.owner.name, agent.yours) +
                (if (where.isNotEmpty()) " · $where" else ""),
    )
    // The status dot and its words ("Quiet" when the row says nothing), then what the agent is doing.
    Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            StatusShape(row)
            // With no row, or a row whose status words are empty, the line reads "Quiet".
            val status = row?.let { PeopleTreeWords.status(it) }
                ?.takeIf { it.isNotEmpty() } ?: "Quiet"
            // The accent colour marks only a row that waits on you; otherwise the status is muted.
            val statusColor =
                if (row != null && row.waitsOnYou) colors.accentText else colors.textMuted
            ChiefText(
                status,
                ChiefType.mono,
                statusColor,
                Modifier.padding(start = 6.dp),
                maxLines = 1,
            )
        }
        val doing = row?.doing
        // The activity line needs both a row and something it is doing.
        if (row != null && doing != null) {
            ChiefText(
                PeopleTreeWords.forWhom(doing, row.asker),
                ChiefType.small,
                colors.textSecondary,
                maxLines = 2,
            )
        }
    }
    // What this agent's level is here, and what may be asked of it; blank facts are left out.
    model.levelHere(spaceId, agent)?.let { level ->
        if (level.name.isNotEmpty()) CardFact("Level here", level.name)
        // When levelHere returns null, no level facts appear; the label for the words depends on
        // whether the agent is yours.
        if (level.words.isNotEmpty()) {
            CardFact(
                if (agent.yours) "What people here can ask" else "What you can ask",
                level.words,
            )
        }
    }
    ReachNote(agent.levelWarning)

    CardActionRow {
        // A null acceptsMessages counts as accepting. Your own chief cannot be mentioned, and the
        // id must pass ChatApi.isUuid.
        if (agent.acceptsMessages != false && (!agent.yours || !agent.isChief) && ChatApi.isUuid(agent.id)) {
            CardAction("@Mention") {
                onDismiss()
                actions.mention(SpaceMentionChoice(SpaceMentionTarget.Agent(agent.id), name))
            }
        }
        if (agent.yours) CardAction("Edit") {
            onDismiss()
            actions.edit(agent)
        }
        CardAction("Open ›") {
            onDismiss()
            // Your agents open in the shell, with your chief keyed as "chief"; anyone else's goes
            // to actions.openWorking.
            if (agent.yours) openAgent(if (agent.isChief) "chief" else agent.id) else actions.openWorking()
        }
    }

    // An admin may remove another member's primary agent, but only one with real ids on both sides.
    val caller = people.me
    if (caller != null && caller.admin && !agent.yours && !agent.isChief &&
        agent.primaryIdentity && agent.guestAgentId == null && ChatApi.isUuid(agent.id) &&
        agent.owner.userId?.let { SpacesApi.isId(it) } == true
    ) {
        // A hairline divider sets the removal line apart from the actions above it.
        Box(Modifier.fillMaxWidth().height(Tokens.Border.hairline).background(colors.line))
        ChiefText(
            "Remove from this space",
            ChiefType.ui,
            colors.danger,
            Modifier
                .fillMaxWidth()
                .heightIn(min = Tokens.Size.target)
                .clickable(enabled = !model.acting, role = Role.Button) {
                    // Taps are disabled while model.acting is set. The sheet closes first, and the
                    // change runs in the model's scope rather than in a composition scope.
                    onDismiss()
                    model.scope.launch {
                        model.changeAgent(spaceId, agent.id, false, agent.owner.userId)
                    }
                }
                .padding(top = 12.dp),
        )
    }
}

/** The person card's subtitle: who this person is in the space. */
internal fun cardLine(person: SpacePerson): String {
    // Cases are tried in order, so "you" wins over guest and admin; an admin who is you reads
    // "You".
    val text = when {
        person.you -> "You"
        person.guest -> "Guest · name not verified"
        person.admin -> "Admin of this space"
        else -> "In this space"
    }
    // Every branch yields non-empty words; the check enforces that.
    check(ContractKind.POSTCONDITION, text.isNotEmpty()) { "words" }
    return text
}

/** The person card's count of agents here, in words. */
private fun cardAgents(count: Int): String {
    pre(count >= 0) { "a count" }
    // A count of 3 gives "3 agents here"; a negative count fails the precondition.
    return when (count) {
        0 -> "No agents here"
        1 -> "1 agent here"
        else -> "$count agents here"
    }
}

/** Where the agent lives, not where the person is. */
internal fun cardWhere(agent: SpaceAgent): String {
    // The first match wins. A system agent uses its placeLine, or "" when that is null. A device
    // chief with a computer named "studio" gives "Chief on studio", while any other agent with
    // that computer gives "on studio". A host is used only when there is no computer. An empty
    // result leaves the agent subtitle without a place.
    val text = when {
        agent.systemAgent -> agent.placeLine.orEmpty()
        agent.deviceChief && agent.computer != null -> "Chief on ${agent.computer}"
        agent.computer != null -> "on ${agent.computer}"
        agent.host != null -> "on ${agent.host}"
        agent.isChief -> "in Chief"
        else -> ""
    }
    // The place must stay under 400 characters, since it is shown in a subtitle of at most two
    // lines.
    check(ContractKind.POSTCONDITION, text.length < 400) { "a few words" }
    return text
}

@Composable
private fun CardHead(
    avatar: @Composable () -> Unit,
    title: String,
    subtitle: String,
) {
    // The title must not be blank. An empty subtitle is simply not drawn.
    pre(title.isNotBlank()) { "a name" }
    val colors = Chief.colors
    Row(
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        avatar()
        // Weight 1 lets the text take the width left after the avatar, wrapping to at most two
        // lines each.
        Column(Modifier.weight(1f)) {
            ChiefText(
                title,
                ChiefType.subheading,
                colors.text,
                Modifier.semantics { heading() },
                maxLines = 2,
            )
            if (subtitle.isNotEmpty()) ChiefText(subtitle, ChiefType.small, colors.textMuted, maxLines = 2)
        }
    }
}

@Composable
private fun CardFact(
    label: String,
    words: String,
) {
    pre(label.isNotBlank() && words.isNotBlank()) { "a fact, said" }
    val colors = Chief.colors
    // Only the label and its colon take the medium weight and main text colour; the words keep the
    // secondary colour, as in "Level here: …".
    val fact = buildAnnotatedString {
        withStyle(
            SpanStyle(
                color = colors.text,
                fontWeight = FontWeight.Medium,
            ),
        ) { append("$label: ") }
        append(words)
    }
    Text(
        text = fact,
        color = colors.textSecondary,
        style = ChiefType.small.text,
    )
}

@Composable
private fun CardAction(
    label: String,
    run: () -> Unit,
) {
    pre(label.isNotBlank()) { "an action in words" }
    // The minimum height keeps each action at the touch-target size. The top padding comes after
    // clickable, so it stays inside the tappable area.
    ChiefText(
        label,
        ChiefType.ui,
        Chief.colors.textSecondary,
        Modifier
            .heightIn(min = Tokens.Size.target)
            .clickable(role = Role.Button, onClick = run)
            .padding(top = 12.dp),
        maxLines = 1,
    )
}

@Composable
private fun CardActionRow(content: @Composable () -> Unit) {
    Column {
        // A hairline divider sits above the actions, which are spaced horizontally in one row.
        Box(Modifier.fillMaxWidth().height(Tokens.Border.hairline).background(Chief.colors.line))
        Row(
            horizontalArrangement = Arrangement.spacedBy(Tokens.Space.s4),
        ) { content() }
    }
}
