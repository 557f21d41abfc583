/*
 * Draws the arrival area of a space that nobody else has joined yet. When someone is on the way it
 * lists the pending invitations and emails; otherwise it shows the ways to bring people in: a
 * share link with a QR code, an email invite and people already known. Shared state lives in
 * SpacesModel: the notice, the acting flag that disables most buttons, link problems, refused
 * links, QR data and the coroutine scope. Every action is launched as a coroutine on spaces.scope,
 * so a click returns at once and the result comes back through that model. spaceArrival decides
 * whether this area appears at all, and arrivalWords and arrivalHint supply the matching short
 * texts.
 */
package ai.selrira.chief.places.spaces

import ai.selrira.chief.client.places.Contact
import ai.selrira.chief.client.places.SpaceBringIn
import ai.selrira.chief.client.places.SpaceShareLink
import ai.selrira.chief.contract.ContractKind
import ai.selrira.chief.contract.check
import ai.selrira.chief.contract.pre
import ai.selrira.chief.guard.Checkbox
import ai.selrira.chief.guard.KeyboardActions
import ai.selrira.chief.guard.LaunchedEffect
import ai.selrira.chief.guard.clickable
import ai.selrira.chief.guard.semantics
import ai.selrira.chief.places.caps.QRTile
import ai.selrira.chief.places.chat.ChatNote
import ai.selrira.chief.places.chat.ChatThread
import ai.selrira.chief.places.chat.FollowFeed
import ai.selrira.chief.places.chat.NoteTone
import ai.selrira.chief.theme.ButtonKind
import ai.selrira.chief.theme.Chief
import ai.selrira.chief.theme.ChiefType
import ai.selrira.chief.theme.ChiefButton
import ai.selrira.chief.theme.ChiefText
import ai.selrira.chief.theme.ButtonText
import ai.selrira.chief.theme.PersonAvatar
import ai.selrira.chief.theme.chiefCard
import ai.selrira.chief.theme.ChiefField
import ai.selrira.chief.theme.Tokens

import android.content.ActivityNotFoundException
import android.content.Intent

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.CheckboxDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp

import kotlinx.coroutines.launch

/**
 * Width and height handed to QRTile for the share link's code.
 */
val QR_TILE = 188.dp

/**
 * Matches exactly 26 characters, each a digit or an uppercase letter other than I, L, O and U; the
 * anchors reject any extra text, and lowercase input fails.
 */
val SPACE_ID = Regex("^[0-9A-HJKMNP-TV-Z]{26}$")

/** The arrival before anybody has come in. */
@Composable
fun SpaceBringInView(
    spaces: SpacesModel, space: String, arrival: SpaceBringIn, addCap: () -> Unit
) {
    // Precondition: a space id must be present before the feed is followed or anything is drawn.
    pre(space.isNotEmpty()) { "a space" }

    // Follows the space's changes and reads the arrival again on each.
    FollowFeed(space, feedNewsArrivals, readFirst = false) { spaces.readArrival(space) }

    Column(
        Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(14.dp),
        horizontalAlignment = Alignment.Start
    ) {
        // A pending notice from the model sits above everything else, and its Done action clears
        // spaces.notice so the note goes away on the next recomposition.
        spaces.notice?.let { ChatNote(it, action = "Done", onAction = { spaces.notice = null }) }

        // The arrival's waiting flag picks one of two layouts; only the non-waiting one shows the
        // bring-in card straight away.
        if (arrival.waiting) {
            WaitingFor(spaces, space, arrival, addCap)
        } else {
            // Nobody here and nobody on the way yet.
            ArrivalHeading(
                "Nobody's here yet", "Bring people in, and they and their agents can work here with you."
            )
            // The card comes before the cap line, so the ways to add people read first.
            BringInCard(spaces, space, arrival)
            AddCapLine(addCap)
        }
    }
}

/** Whom we wait for, and the ways to change it. */
@Composable
fun WaitingFor(
    spaces: SpacesModel, space: String, arrival: SpaceBringIn, addCap: () -> Unit
) {
    val colors = Chief.colors
    // Whether the extra bring-in card is open; rememberSaveable keeps it across configuration
    // changes, and keying on space closes it again when another space is shown.
    var more by rememberSaveable(space) { mutableStateOf(false) }

    // With no waitingFor name the title reads "Waiting for them".
    ArrivalHeading(
        "Waiting for " + (arrival.waitingFor ?: "them"),
        "You can start now. They'll see it all when they come in."
    )

    // Each invitation gets a row with its own Cancel button, which stays disabled while the model
    // is acting so a second request cannot start.
    for (invite in arrival.invited) {
        AskedRow(invite.name, "Invited") {
            // Cancel, described with the name of the person it is for rather than a bare verb.
            ChiefButton(
                onClick = { spaces.scope.launch { cancelInvite(spaces, invite, space) } },
                kind = ButtonKind.SECONDARY, compact = true, enabled = !spaces.acting,
                modifier = Modifier.semantics { contentDescription = "Cancel the invitation to ${invite.name}" }
            ) { ButtonText("Cancel") }
        }
    }
    // Emailed addresses have no action, so the row's action slot is given an empty lambda.
    for (email in arrival.mailed) {
        AskedRow(email, "Emailed the space's link") {}
    }

    // A text-styled toggle with at least the target height, so it stays easy to tap; each tap
    // flips more.
    Box(
        Modifier.heightIn(min = Tokens.Size.target)
            .clickable(role = Role.Button) { more = !more },
        contentAlignment = Alignment.CenterStart
    ) { ChiefText("Bring in more people", ChiefType.ui, colors.accentText) }
    // When opened, this reuses the same card and cap line as the non-waiting layout.
    if (more) {
        BringInCard(spaces, space, arrival)
        AddCapLine(addCap)
    }

    ChiefText(
        "This goes away once someone has come in. After that, invite from People & agents in the space's menu.",
        ChiefType.small.at(13f),
        colors.textMuted
    )
}

/** Share a link anyone can use, invite by email, and add people already on Chief. The link is offered
 *  only where sharing is allowed and the owner has not turned it off. */
@Composable
fun BringInCard(spaces: SpacesModel, space: String, arrival: SpaceBringIn) {
    val colors = Chief.colors

    Column(
        Modifier.fillMaxWidth()
            .chiefCard(colors).padding(Tokens.Space.s4),
        verticalArrangement = Arrangement.spacedBy(Tokens.Space.s5),
        horizontalAlignment = Alignment.Start
    ) {
        // The link part appears only when all three hold: sharing is allowed, this space is not in
        // linkRefused, and either a link exists or one is on offer. For example, mayShare true
        // with both link and linkOffer null hides it.
        if (arrival.mayShare && space !in spaces.linkRefused && (arrival.link != null || arrival.linkOffer != null)) {
            ShareTheLink(spaces, space, arrival)
        }

        // Email invites always come before contacts; contacts add nothing at all when the list is
        // empty.
        InviteByEmail(spaces, space)
        PeopleYouKnow(spaces, space, arrival.known)
    }
}

/** A link anyone can use, a QR code in place of it, and what is waiting at it. */
@Composable
fun ShareTheLink(spaces: SpacesModel, space: String, arrival: SpaceBringIn) {
    val colors = Chief.colors
    val clipboard = LocalClipboardManager.current
    val context = LocalContext.current
    val uriHandler = LocalUriHandler.current
    // "Copied" state is keyed only on space with plain remember, so it resets when the space
    // changes or the screen is recreated, but not when the link changes.
    var copied by remember(space) { mutableStateOf(false) }

    // Reads the link again when the space or the link's address changes.
    LaunchedEffect(space, arrival.link?.url) { spaces.readArrivalLink(space, arrival) }

    Column(verticalArrangement = Arrangement.spacedBy(10.dp), horizontalAlignment = Alignment.Start) {
        ArrivalWay("Share the link")

        // What using the link leaves someone with, said before it is copied.
        ChiefText(
            "Someone on Chief comes in as a member. Anyone else gives their name, then chooses to sign up or come in as a guest.",
            ChiefType.small.at(13.5f), colors.textSecondary
        )

        // A link problem is looked up here but only shown in the no-link branch, next to the
        // Create button.
        val problem = spaces.linkProblems[space]
        // With no link there is only a create button; with a link come the QR code, copy and share
        // buttons, the let-in setting, preview and stop, and the people waiting.
        when (val link = arrival.link) {
            null -> {
                problem?.let { ChiefText(it, ChiefType.small.at(13.5f), colors.textSecondary) }
                ChiefButton(
                    onClick = { spaces.scope.launch { createLink(spaces, space) } },
                    kind = ButtonKind.SECONDARY, compact = true, enabled = !spaces.acting
                ) { ButtonText("Create a link") }
            }
            else -> {
                // The QR code stands in place of the link. A code that couldn't be read is said, and
                // the link below still works on its own.
                val code = spaces.shareLinks[space]
                // The QR image comes from shareLinks, apart from the arrival's link; when it is
                // absent and the space is not marked in linkQrMissing, nothing is drawn for it.
                val qr = code?.qrPng
                if (qr != null) {
                    QRTile(
                        qr, label = "The space's link as a QR code",
                        size = QR_TILE
                    )
                } else if (space in spaces.linkQrMissing) {
                    // Try again launches retryQrCode on the model's scope.
                    ChatNote(
                        "The link's QR code couldn't be read. The link still works.",
                        tone = NoteTone.WARN, action = "Try again",
                        onAction = { spaces.scope.launch { retryQrCode(spaces, space) } }
                    )
                }

                val uri = link.url
                FlowRow(
                    Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(Tokens.Space.s2),
                    verticalArrangement = Arrangement.spacedBy(Tokens.Space.s1)
                ) {
                    // Copies the raw URL to the clipboard and switches the label to "Copied" in
                    // the same tap.
                    ChiefButton(onClick = { clipboard.setText(AnnotatedString(uri)); copied = true }, compact = true) {
                        ButtonText(if (copied) "Copied" else "Copy link")
                    }
                    ChiefButton(
                        onClick = {
                            val intent = Intent(Intent.ACTION_SEND).apply {
                                type = "text/plain"
                                putExtra(Intent.EXTRA_SUBJECT, "Join " + spaces.name(space) + " on Chief")
                                putExtra(Intent.EXTRA_TEXT, uri)
                            }
                            try { context.startActivity(Intent.createChooser(intent, spaces.name(space))) }
                            // No app on this device can share; the link can still be copied.
                            catch (_: ActivityNotFoundException) {}
                        },
                        kind = ButtonKind.SECONDARY, compact = true
                    ) { ButtonText("Share…") }
                }

                // The checkbox shows the opposite of askFirst; for example, askFirst true leaves
                // it unchecked with "An admin lets each new person in."
                LetPeopleIn(spaces, space, !link.askFirst)

                FlowRow(horizontalArrangement = Arrangement.spacedBy(18.dp)) {
                    // The guest preview is handed the platform URI handler, so the address it gets
                    // is opened outside this screen.
                    PreviewAsGuest(spaces, space) { uriHandler.openUri(it) }
                    // Text that acts as a button.
                    Box(
                        Modifier.heightIn(min = Tokens.Size.target)
                            .clickable(enabled = !spaces.acting, role = Role.Button) {
                                // Stopping is disabled while acting, like the other link actions.
                                spaces.scope.launch { stopLink(spaces, space) }
                            },
                        contentAlignment = Alignment.CenterStart
                    ) { ChiefText("Stop this link", ChiefType.ui.at(14f), colors.accentText) }
                }

                // Only people whose status is exactly "waiting" are listed; every other status is
                // skipped here.
                for (person in link.people.filter { it.status == "waiting" }) {
                    WaitingAtTheLink(spaces, space, person)
                }
            }
        }
    }
}

/** One person who used the link and is waiting to be let in. */
@Composable
fun WaitingAtTheLink(spaces: SpacesModel, space: String, person: SpaceShareLink.Person) {
    // Precondition matching the filter in ShareTheLink: only waiting people reach this row.
    pre(person.status == "waiting") { "someone waiting" }
    val colors = Chief.colors

    Column(verticalArrangement = Arrangement.spacedBy(Tokens.Space.s1), horizontalAlignment = Alignment.Start) {
        // Who it says is coming: a member on Chief, or a guest whose name is not verified.
        ChiefText(person.name, ChiefType.uiStrong.at(14.5f), colors.text)
        // Only the kind "member" gets the single "on Chief" line; any other kind is treated as an
        // unverified guest and gets two lines.
        when (person.kind) {
            "member" -> ChiefText(
                "on Chief · asks to join", ChiefType.small.at(13f),
                colors.textSecondary
            )
            else -> {
                ChiefText(
                    "Guest · name not verified", ChiefType.small.at(13f),
                    colors.textMuted
                )
                ChiefText(
                    "Waiting to be let in", ChiefType.small.at(13f),
                    colors.textSecondary
                )
            }
        }

        // The agent they came with, and an account the name reads like, said in words.
        person.waitingAgent?.let {
            // Shown only when the person came with an agent; GuestWords builds the sentence from
            // their name and that agent.
            ChiefText(GuestWords.withAgent(person.name, it), ChiefType.small.at(13f), colors.text)
        }
        // Shown in the warning color only when the name resembles an existing account.
        person.namedLike?.let { account ->
            ChiefText(
                GuestWords.readsLike(account), ChiefType.small.at(13f),
                colors.warning
            )
        }

        FlowRow(horizontalArrangement = Arrangement.spacedBy(Tokens.Space.s2)) {
            // Let in and Decline each launch their own coroutine and are both disabled while the
            // model is acting.
            ChiefButton(
                onClick = { spaces.scope.launch { letIn(spaces, space, person) } },
                kind = ButtonKind.SECONDARY, compact = true, enabled = !spaces.acting
            ) { ButtonText("Let in") }
            ChiefButton(
                onClick = { spaces.scope.launch { declineWaiting(spaces, space, person) } },
                kind = ButtonKind.QUIET, compact = true, enabled = !spaces.acting
            ) { ButtonText("Decline") }
        }
    }
}

/** A link that opens the space as a guest would see it. */
@Composable
fun PreviewAsGuest(spaces: SpacesModel, space: String, openUri: (String) -> Unit) {
    val colors = Chief.colors

    Box(
        Modifier.heightIn(min = Tokens.Size.target)
            .clickable(role = Role.Button) {
                // The preview work runs on the model's scope and gets openUri to open what it
                // produces.
                spaces.scope.launch { openPreview(space, openUri, spaces) }
            },
        contentAlignment = Alignment.CenterStart
    ) { ChiefText("Preview as guest", ChiefType.ui.at(14f), colors.accentText) }
}

/** Whether anyone with the link comes in without being let in. Saved when it is flipped. */
@Composable
fun LetPeopleIn(spaces: SpacesModel, space: String, letAnyoneIn: Boolean) {
    val colors = Chief.colors

    Row(
        Modifier.fillMaxWidth().heightIn(min = Tokens.Size.target)
            .clickable(enabled = !spaces.acting, role = Role.Checkbox) {
                // The whole row is the click target, with the checkbox role; the current value is
                // passed to setLetPeopleIn, which does the saving.
                spaces.scope.launch { setLetPeopleIn(spaces, space, letAnyoneIn) }
            },
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(Tokens.Space.s2)
    ) {
        // With onCheckedChange null the checkbox takes no clicks of its own and only shows the
        // state, so taps go to the row.
        Checkbox(
            checked = letAnyoneIn, onCheckedChange = null, modifier = Modifier.size(24.dp),
            colors = CheckboxDefaults.colors(checkedColor = colors.accent, uncheckedColor = colors.lineStrong)
        )
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            ChiefText("Let people in without asking", ChiefType.ui.at(14f), colors.text)
            // The explaining line follows the passed value, so it changes only once the model
            // reports a new askFirst.
            ChiefText(
                if (letAnyoneIn) "Anyone with the link comes in." else "An admin lets each new person in.",
                ChiefType.small.at(13f), colors.textSecondary
            )
        }
    }
}

/** Add people you know, with a filter over their names and organizations. */
@Composable
fun PeopleYouKnow(spaces: SpacesModel, space: String, contacts: List<Contact>) {
    val colors = Chief.colors
    // An empty list returns before any layout, so neither a heading nor a search field appears.
    if (contacts.isEmpty()) return  // Nobody to suggest: no heading for nothing

    Column(verticalArrangement = Arrangement.spacedBy(Tokens.Space.s2), horizontalAlignment = Alignment.Start) {
        ArrivalWay("People on Chief")
        // The filter uses plain remember, so it is lost when the screen is recreated.
        var filter by remember { mutableStateOf("") }
        ChiefField(value = filter, onValueChange = { filter = it }, placeholder = "Find people", modifier = Modifier.fillMaxWidth())

        // A blank filter shows everyone; otherwise the name and each organization are matched
        // case-insensitively. For example, "acme" matches a contact whose organization is "Acme
        // Ltd".
        val matching = contacts.filter {
            filter.isBlank() || (listOf(it.name) + it.organizations).any { text -> text.contains(filter, ignoreCase = true) }
        }

        for (contact in matching) {
            // Only a contact known not to be addable directly is invited; anyone else is added.
            val action = if (contact.mayAddDirectly == false) "Invite" else "Add"
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                PersonAvatar(name = contact.name, picture = contact.picture, size = 30.dp)
                Column(Modifier.weight(1f), verticalArrangement = Arrangement.Top) {
                    ChiefText(contact.name, ChiefType.uiStrong.at(14.5f), colors.text)
                    if (contact.organizations.isNotEmpty()) {
                        // Organizations are joined with the default ", " separator on a single
                        // line.
                        ChiefText(contact.organizations.joinToString(), ChiefType.small.at(12f), colors.textSecondary)
                    }
                }
                ChiefButton(
                    onClick = { spaces.scope.launch { addContact(spaces, contact, space) } },
                    kind = ButtonKind.SECONDARY, compact = true, enabled = !spaces.acting,
                    modifier = Modifier.semantics { contentDescription = "$action ${contact.name}" }
                ) { ButtonText(action) }
            }
        }

        ChiefText(
            "They'll see " + spaces.name(space) + "'s shared history and new messages, never your other chats.",
            ChiefType.small.at(13.5f), colors.textSecondary
        )
    }
}

/** Invite someone by email address. */
@Composable
fun InviteByEmail(spaces: SpacesModel, space: String) {
    val colors = Chief.colors
    // The address draft and its problem are both saved per space and start over when the space
    // changes.
    var email by rememberSaveable(space) { mutableStateOf("") }
    var problem by rememberSaveable(space) { mutableStateOf<String?>(null) }

    // Everything the act does runs from the keyboard's Go as well as from the button.
    val send: () -> Unit = {
        val address = email.trim()
        problem = null
        if (address.contains("@")) {
            // The launched send gets setters for the field and the problem, so the result can
            // clear the address or show a message.
            spaces.scope.launch { sendInvite(spaces, space, address, { email = it }, { problem = it }) }
        }
    }

    Column(verticalArrangement = Arrangement.spacedBy(10.dp), horizontalAlignment = Alignment.Start) {
        ArrivalWay("Invite by email")
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(Tokens.Space.s2)) {
            // Input is cut at 254 characters on each change.
            ChiefField(
                value = email, onValueChange = { email = it.take(254) }, placeholder = "Their email", singleLine = true,
                keyboardOptions = KeyboardOptions(
                    autoCorrectEnabled = false, keyboardType = KeyboardType.Email, imeAction = ImeAction.Go
                ),
                keyboardActions = KeyboardActions(onGo = { send() }),
                modifier = Modifier.weight(1f)
            )
            // The button needs an "@" in the untrimmed field and an idle model.
            ChiefButton(
                onClick = { send() }, kind = ButtonKind.SECONDARY, compact = true,
                enabled = email.contains("@") && !spaces.acting
            ) { ButtonText("Send") }
        }
        // The problem set by sendInvite shows here as a warning note; send clears it before each
        // try.
        problem?.let { ChatNote(it, tone = NoteTone.WARN) }
        ChiefText(
            "Someone on Chief gets an invitation. Anyone new gets one email inviting them to Chief and the space.",
            ChiefType.small.at(13.5f), colors.textSecondary
        )
    }
}

/** A line that offers to add a cap everyone in the space can use. */
@Composable
fun AddCapLine(addCap: () -> Unit) {
    val colors = Chief.colors

    // The whole line is one button whose accessibility click label is "Add a cap", even though
    // only part of the text is styled as a link.
    Box(
        Modifier.fillMaxWidth().heightIn(min = Tokens.Size.target)
            .clickable(onClickLabel = "Add a cap", role = Role.Button, onClick = addCap),
        contentAlignment = Alignment.CenterStart
    ) {
        // Only "Add a cap" gets the accent color and medium weight; the rest keeps the secondary
        // color.
        Text(
            buildAnnotatedString {
                append("Want to plan with a calendar or a sheet? ")
                withStyle(SpanStyle(color = colors.accentText, fontWeight = FontWeight.Medium)) { append("Add a cap") }
                append(", and everyone here can use it.")
            },
            color = colors.textSecondary, style = ChiefType.small.at(13.5f).text
        )
    }
}

@Composable
fun ArrivalHeading(title: String, line: String) {
    // Precondition: both the title and its line must be non-empty.
    pre(title.isNotEmpty() && line.isNotEmpty()) { "a heading and its line" }

    Column(verticalArrangement = Arrangement.spacedBy(6.dp), horizontalAlignment = Alignment.Start) {
        // Marked as a heading for accessibility services.
        ChiefText(title, ChiefType.heading.at(24f), Chief.colors.text, Modifier.semantics { heading() })
        ChiefText(line, ChiefType.small.at(13.5f), Chief.colors.textSecondary)
    }
}

@Composable
fun ArrivalWay(title: String) {
    // Precondition: a section title must not be empty.
    pre(title.isNotEmpty()) { "a way in has a name" }
    ChiefText(title, ChiefType.uiStrong.at(15f), Chief.colors.text, Modifier.semantics { heading() })
}

/** Someone whom we have asked, and how they were asked. */
@Composable
fun AskedRow(name: String, detail: String, action: @Composable () -> Unit) {
    // Precondition: both the name and how they were asked must be present.
    pre(name.isNotEmpty() && detail.isNotEmpty()) { "someone, and how they were asked" }
    val colors = Chief.colors

    Row(
        Modifier.fillMaxWidth().chiefCard(colors).padding(Tokens.Space.s3),
        horizontalArrangement = Arrangement.spacedBy(Tokens.Space.s3),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // No picture is passed, so the avatar is built from the name alone.
        PersonAvatar(name = name, picture = null, size = 30.dp)
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            ChiefText(name, ChiefType.uiStrong.at(14.5f), colors.text)
            ChiefText(detail, ChiefType.small.at(13f), colors.textSecondary)
        }
        // The caller's action is placed last, after the weighted text column, so it sits at the
        // row's end.
        action()
    }
}

/**
 * The arrival this screen shows. Only the main discussion gets it, and only while that discussion
 * has no messages in it and nothing on the way into it.
 */
fun spaceArrival(
    spaces: SpacesModel, ref: SpaceDiscussionRef, thread: ChatThread?
): SpaceBringIn? = if (ref.isMain && thread != null && thread.page?.messages?.isEmpty() == true
    && thread.outgoing.isEmpty()) spaces.people[ref.space]?.bringIn else null

/** The report about a join, while that join has not yet happened. */
fun arrivalWords(arrival: SpaceBringIn): String {
    // Counts invitations and emails together; for example, 2 invited and 1 mailed gives "You · 3
    // invited".
    val words = if (arrival.waiting) "You · ${arrival.invited.size + arrival.mailed.size} invited"
    else "Just you so far"
    // Postcondition check on the result, which both branches meet because they are literal text.
    check(ContractKind.POSTCONDITION, words.isNotEmpty()) { "words" }
    return words
}

/** What sits where the names would be, when there are no names. */
fun arrivalHint(arrival: SpaceBringIn): String {
    // The waiting case drops the "Or", because no bring-in card is shown first to offer an
    // alternative to.
    val words = if (arrival.waiting) "Start the conversation" else "Or start the conversation"
    check(ContractKind.POSTCONDITION, words.isNotEmpty()) { "words" }
    return words
}
