/*
 * Compose UI for a sheet that invites people into a space, reached through InviteSheet, which
 * wraps InviteContent in a titled ChiefSheet. InviteContent starts the loads for the space's
 * details and share link, and loads invite candidates once the reader manages the space. Until the
 * roster arrives it shows only a notice or a progress line. After that, InviteView decides which
 * parts appear and in what order, and each part is drawn by a small private composable: the link
 * section, the make-link or ask-admin fallback, known people, an email form and admin-invite
 * wording. Actions launch coroutines on the spaces model's scope, and several are skipped while
 * the model reports it is acting. Hand-offs that navigate elsewhere close the sheet first through
 * the leave callback.
 */
package ai.selrira.chief.places.spaces

import ai.selrira.chief.contract.post
import ai.selrira.chief.contract.pre
import ai.selrira.chief.guard.AlertDialog
import ai.selrira.chief.guard.KeyboardActions
import ai.selrira.chief.guard.LaunchedEffect
import ai.selrira.chief.guard.TextButton
import ai.selrira.chief.guard.clickable
import ai.selrira.chief.places.caps.QRTile
import ai.selrira.chief.places.chat.ChatModel
import ai.selrira.chief.places.chat.ChatNote
import ai.selrira.chief.places.chat.ChatProgress
import ai.selrira.chief.places.chat.MessageSomeone
import ai.selrira.chief.places.chat.NewCheck
import ai.selrira.chief.places.chat.NewList
import ai.selrira.chief.places.chat.NewPersonRow
import ai.selrira.chief.places.chat.NoteTone
import ai.selrira.chief.shell.LocalOpenPlace
import ai.selrira.chief.shell.Place
import ai.selrira.chief.theme.ButtonKind
import ai.selrira.chief.theme.ButtonText
import ai.selrira.chief.theme.Chief
import ai.selrira.chief.theme.ChiefButton
import ai.selrira.chief.theme.ChiefField
import ai.selrira.chief.theme.ChiefSheet
import ai.selrira.chief.theme.ChiefText
import ai.selrira.chief.theme.ChiefType
import ai.selrira.chief.theme.Eyebrow
import ai.selrira.chief.theme.Tokens
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import android.content.ActivityNotFoundException
import android.content.Intent
import kotlinx.coroutines.launch

// A bare tappable label, at least one touch target tall.
@Composable
private fun InviteLink(label: String, color: Color, onTap: () -> Unit) {
    // Requires a non-empty label, so no link can be drawn blank.
    pre(label.isNotEmpty()) { "a link says what it does" }
    // The minimum height keeps the tap area at the token's target size even though the text is
    // small. The label sits vertically centred at the start.
    Box(
        Modifier
            .heightIn(min = Tokens.Size.target)
            .clickable(role = Role.Button, onClick = onTap),
        contentAlignment = Alignment.CenterStart,
    ) {
        ChiefText(label, ChiefType.ui.at(14f), color)
    }
}

/**
 * Draws the share-link section from the view's link: QR tile, URL with copy-and-share, the
 * ask-first toggle, its outcome note and a row of follow-up links. It also draws a confirmation
 * dialog for stopping the link.
 */
@Composable
private fun LinkPart(
    chat: ChatModel,
    space: String,
    view: InviteView,
    // Closes the sheet, then runs the given hand-off.
    leave: (() -> Unit) -> Unit,
) {
    val s = chat.spaces
    val c = Chief.colors
    // Draws nothing when the view carries no link.
    val link = view.link ?: return
    val url = link.url
    val clipboard = LocalClipboardManager.current
    val ctx = LocalContext.current
    val uriHandler = LocalUriHandler.current
    val place = LocalOpenPlace.current
    // Both flags are saved across recreation and keyed on the space, so switching spaces resets
    // them. Once copied is set it stays "Copied" for that space.
    var copied by rememberSaveable(space) { mutableStateOf(false) }
    var confirmStop by rememberSaveable(space) { mutableStateOf(false) }
    // Outcome of the ask-first toggle, with whether it is a failure.
    var note by remember(space) { mutableStateOf<Pair<String, Boolean>?>(null) }

    // Starts a share change on the model's scope without waiting. It is used for Stop both
    // directly and from the dialog.
    val change: (SpacesModel.ShareChange) -> Unit = {
        s.scope.launch { applyShareChange(s, space, it) }
    }

    // Reseeded whenever the loaded setting or the space changes.
    var ask by remember(link.askFirst, space) { mutableStateOf(link.askFirst) }

    Column(verticalArrangement = Arrangement.spacedBy(Tokens.Space.s2)) {
        Eyebrow("Share link")
        Row(horizontalArrangement = Arrangement.spacedBy(Tokens.Space.s3)) {
            // The QR tile appears only when the link has a PNG, drawn at 112dp.
            link.qrPng?.let {
                QRTile(it, "QR code for the space's link", InviteWords.title(s.name(space)), 112.dp)
            }
            ChiefText(
                "Anyone with the link can come in. People on Chief join as members; anyone else chooses to sign up or come in as a guest.",
                ChiefType.small, c.textSecondary,
                Modifier.weight(1f),
            )
        }
        // The link row only shows when the link has a URL.
        url?.let { link_url ->
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(Tokens.Space.s2),
            ) {
                // Shown on one line and given the remaining width, so the button keeps its size.
                ChiefText(link_url, ChiefType.mono.at(12.5f), c.textSecondary, Modifier.weight(1f), maxLines = 1)
                // One tap puts the URL on the clipboard, flips the label to "Copied" and opens the
                // system chooser. The chooser sends the URL as plain text with a subject naming
                // the space.
                ChiefButton({
                    clipboard.setText(AnnotatedString(link_url))
                    copied = true
                    val share = Intent(Intent.ACTION_SEND).setType("text/plain")
                        .putExtra(Intent.EXTRA_TEXT, link_url)
                        .putExtra(Intent.EXTRA_SUBJECT, "Join ${s.name(space)} on Chief")
                    try {
                        ctx.startActivity(Intent.createChooser(share, InviteWords.title(s.name(space))))
                    } catch (_: ActivityNotFoundException) {
                        // No share target; the link is already on the clipboard.
                    }
                }, ButtonKind.PRIMARY, true) { ButtonText(if (copied) "Copied" else "Copy") }
            }
        }
        // Taps are ignored while the model is acting. Otherwise the box flips at once and any
        // earlier note is cleared. applyAskFirst then gets two callbacks: one to set the box again
        // and one to post a (text, failure) note.
        NewCheck("Ask before someone new joins", null, ask) { on ->
            if (!s.acting) {
                ask = on
                note = null
                s.scope.launch { applyAskFirst(s, space, on, { ask = it }) { note = it } }
            }
        }
        // A failure note is drawn in the danger colour, any other note muted.
        note?.let { (text, bad) ->
            ChiefText(text, ChiefType.small.at(13f), if (bad) c.danger else c.textMuted,
                Modifier.padding(start = 32.dp))
        }
        // The follow-up links wrap onto new lines when they do not fit across.
        FlowRow(
            horizontalArrangement = Arrangement.spacedBy(Tokens.Space.s4),
            verticalArrangement = Arrangement.spacedBy(Tokens.Space.s1),
        ) {
            InviteLink("Preview as a guest", c.accentText) {
                // Opens the guest preview through the URI handler and leaves the sheet open.
                s.scope.launch { linkOpenPreview(space, uriHandler, s) }
            }
            // Closes the sheet first, then selects this space and opens the spaces place.
            InviteLink(InviteWords.cameIn(view.cameIn), c.textMuted) {
                leave {
                    s.choose(space)
                    place(Place.SPACES)
                }
            }
            // Shown only while someone is asking to join. It closes the sheet and opens the
            // waiting place.
            if (view.asking > 0) {
                InviteLink(InviteWords.asking(view.asking), c.accentText) {
                    leave { place(Place.WAITING) }
                }
            }
            // With people still asking, stopping needs a confirmation first.
            InviteLink("Stop link", c.textMuted) {
                // With nobody asking, the stop is sent straight away with no dialog.
                if (view.asking > 0) confirmStop = true
                else change(SpacesModel.ShareChange.Stop)
            }
        }
    }
    if (confirmStop) {
        // Dismissing the dialog or choosing "Keep it" only clears the flag. The count is raised to
        // at least 1, so if asking has fallen to 0 since the dialog opened, the wording still
        // speaks of one person.
        AlertDialog(onDismissRequest = { confirmStop = false },
            confirmButton = {
                TextButton({
                    confirmStop = false
                    change(SpacesModel.ShareChange.Stop)
                }) { ChiefText("Stop link", ChiefType.ui, c.danger) }
            },
            dismissButton = {
                TextButton({ confirmStop = false }) { ChiefText("Keep it", ChiefType.ui, c.textSecondary) }
            },
            title = { ChiefText("Stop this link?", ChiefType.subheading, c.text) },
            text = {
                ChiefText(InviteWords.stopping(view.asking.coerceAtLeast(1)),
                    ChiefType.small, c.textSecondary)
            },
            containerColor = c.surface)
    }
}

// Invites one person into the space by email address.
@Composable
private fun EmailPart(chat: SpacesModel, space: String) {
    // Invites one address by email for this space.
    val c = Chief.colors
    // The field text and the warning are saved per space, so each space keeps its own draft.
    var email by rememberSaveable(space) { mutableStateOf("") }
    var note by rememberSaveable(space) { mutableStateOf<String?>(null) }
    val send = {
        val address = email.trim()
        note = null
        if (MessageSomeone.isEmail(address) && !chat.acting) {
            chat.scope.launch { sendInvite(chat, space, address, { email = it }) { note = it } }
        }
    }
    Column(verticalArrangement = Arrangement.spacedBy(Tokens.Space.s2)) {
        Eyebrow("Email")
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(Tokens.Space.s2)) {
            // Input is cut to 254 characters. Autocorrect is off, and the email keyboard's Send
            // key runs send.
            ChiefField(
                value = email, onValueChange = { email = it.take(254) },
                label = "Their email", placeholder = "Their email",
                modifier = Modifier.weight(1f),
                keyboardOptions = KeyboardOptions(
                    autoCorrectEnabled = false,
                    keyboardType = KeyboardType.Email, imeAction = ImeAction.Send,
                ),
                keyboardActions = KeyboardActions(onSend = { send() }),
                singleLine = true,
            )
            // Enabled by the same test send applies, so the button and the keyboard agree; send
            // still rechecks on its own.
            ChiefButton(
                { send() }, ButtonKind.SECONDARY, true,
                enabled = MessageSomeone.isEmail(email.trim()) && !chat.acting,
            ) { ButtonText(InviteWords.emailSend) }
        }
        // Any warning from sendInvite is shown here.
        note?.let { ChatNote(it, NoteTone.WARN) }
        ChiefText(
            "They get an account and join as a member. They'll see the space's shared history and new messages, never your other chats.",
            ChiefType.small, c.textSecondary,
        )
    }
}

// The sheet's sections, drawn into the host's column.
@Composable
internal fun ColumnScope.InviteContent(chat: ChatModel, space: String, close: () -> Unit) {
    // The roster is read from the model's cached details, so the view redraws when that map
    // changes.
    val s = chat.spaces
    val c = Chief.colors
    val roster = s.details[space]
    // Keyed on the space: details are loaded only when none are cached, while the share link is
    // loaded every time.
    LaunchedEffect(space) {
        if (s.details[space] == null) s.loadSpace(space)
        s.loadShareLink(space)
    }
    // Keyed on whether this reader manages, so gaining admin rights loads the candidates.
    LaunchedEffect(space, roster?.manages) {
        // Candidates load only when manages is exactly true; false or an unloaded roster skips
        // them.
        if (roster?.manages == true) s.loadInviteCandidates(space)
    }
    // With no roster yet, a pending notice takes the place of the progress line, and nothing else
    // is drawn.
    if (roster == null) {
        s.notice?.let { ChatNote(it, NoteTone.WARN) } ?: ChatProgress(
            "Reading the space\u2026", Modifier.padding(vertical = Tokens.Space.s3),
        )
        return
    }
    val people = s.people[space]
    // oneOnOne counts as false until the people for this space are loaded. The share link may be
    // null.
    val view = InviteView(roster.manages, people?.oneOnOne == true, s.shareLinks[space])
    // The parts are spaced evenly, with padding below the last one.
    Column(Modifier.fillMaxWidth().padding(bottom = Tokens.Space.s4), verticalArrangement = Arrangement.spacedBy(Tokens.Space.s4)) {
        // Closes the sheet before handing off.
        val leave: (() -> Unit) -> Unit = { handOff -> close(); handOff() }
        // Parts are drawn in the order InviteView lists them.
        for (part in view.parts) {
            when (part) {
                InviteView.Part.LINK -> LinkPart(chat, space, view, leave)
                // Shows the share-link pitch with a button that creates a link. The button is
                // disabled while the model is acting.
                InviteView.Part.MAKE_LINK -> {
                    Column(verticalArrangement = Arrangement.spacedBy(Tokens.Space.s2)) {
                        Eyebrow("Share link")
                        ChiefText(
                            "Anyone with the link can come in. People on Chief join as members; anyone else chooses to sign up or come in as a guest.",
                            ChiefType.small, c.textSecondary,
                        )
                        ChiefButton({ s.scope.launch { makeLink(s, space) } },
                            ButtonKind.SECONDARY, true, enabled = !s.acting) { ButtonText(InviteWords.makeLink) }
                    }
                }
                // Readers who cannot make a link are told to ask an admin.
                InviteView.Part.ASK_ADMIN -> Column(verticalArrangement = Arrangement.spacedBy(Tokens.Space.s2)) {
                    Eyebrow("Share link")
                    ChiefText("Ask an admin for a link.", ChiefType.small, c.textSecondary)
                }
                // Passes the current member ids, so people already in the space are left out of
                // the candidates.
                InviteView.Part.PEOPLE -> PeoplePart(s, space, roster.members.map { it.id }.toSet())
                InviteView.Part.EMAIL -> EmailPart(s, space)
                // The admin-invite wording is built from the roster's name.
                InviteView.Part.ADMIN_INVITES -> ChiefText(
                    InviteWords.adminInvites(roster.name), ChiefType.small, c.textMuted,
                )
            }
            // Only the three share-link variants get the rule line, which separates them from the
            // parts after them.
            if (part == InviteView.Part.LINK || part == InviteView.Part.MAKE_LINK || part == InviteView.Part.ASK_ADMIN) {
                // Hairline under each share-link section.
                Box(Modifier.fillMaxWidth().height(Tokens.Border.hairline).background(c.line))
            }
        }
        // A model notice is shown at the foot. "Done" clears it.
        s.notice?.let { ChatNote(it, action = "Done", onAction = { s.notice = null }) }
    }
    // Checks that the view produced at least one part.
    post(view.parts.isNotEmpty()) { "something to show" }
}

// People on Chief the reader knows who aren't in the space yet, filtered by the query.
@Composable
private fun PeoplePart(chat: SpacesModel, space: String, alreadyHere: Set<String>) {
    // Lists the reader's known people who are not in the space, with a search field and a per-row
    // action.
    val c = Chief.colors
    // The query is saved per space.
    var query by rememberSaveable(space) { mutableStateOf("") }
    // Stays null until the candidates are loaded. Members already in the space are filtered out.
    val candidates = chat.inviteCandidates[space]?.filterNot { it.id in alreadyHere }
    Column(verticalArrangement = Arrangement.spacedBy(Tokens.Space.s2)) {
        Eyebrow("People on Chief")
        when {
            // Null until the candidates load.
            candidates == null -> {
                // No spinner while a notice is up.
                val notice = chat.notice
                // While a notice is showing, this part draws nothing at all.
                if (notice == null) ChatProgress("Reading the people you know\u2026")
            }
            candidates.isEmpty() -> ChiefText(
                "No one on Chief you know who isn't here yet.", ChiefType.small, c.textSecondary,
            )
            else -> {
                // The query is cut to 120 characters.
                ChiefField(
                    value = query, onValueChange = { query = it.take(120) },
                    label = "Find people", modifier = Modifier.fillMaxWidth(), placeholder = "Find people",
                )
                NewList {
                    // Matching uses the trimmed query, so stray spaces do not change the results.
                    for (item in MessageSomeone.matching(candidates, query.trim())) {
                        // The subtitle joins the person's organizations with " · ", and becomes
                        // null when there are none. "Add" appears only when mayAddDirectly is
                        // exactly true; false or null gives "Invite". Taps are ignored while the
                        // model is acting.
                        NewPersonRow(item.name, item.organizations.joinToString(" · ").ifEmpty { null },
                            if (item.mayAddDirectly == true) "Add" else "Invite",
                            lead = { ChiefText(item.name, ChiefType.small, c.text) },
                            tap = { if (!chat.acting) chat.scope.launch { chat.inviteContact(item, space) } })
                    }
                }
            }
        }
    }
}


// Sheet for inviting people into a space.
@Composable
fun InviteSheet(chat: ChatModel, space: String, close: () -> Unit) {
    // Requires a non-blank space id before anything is drawn.
    pre(space.isNotBlank()) { "a space" }
    // The sheet title uses the space's name. Dismissing the sheet calls close.
    ChiefSheet(title = InviteWords.title(chat.spaces.name(space)), onDismiss = close) {
        // Horizontal padding is applied once here, so InviteContent's sections line up.
        Column(Modifier.padding(horizontal = Tokens.Space.s5)) {
            InviteContent(chat, space, close)
        }
    }
}
