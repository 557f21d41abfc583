/*
 * Compose UI for a bottom sheet that lists people at the user's own email domain and lets the user
 * draft a first message to one of them. SameDomainSheet chooses what to show from the
 * ChatSameDomainSheet value it is given: the paged list (SameDomainEveryone) or a draft
 * (SameDomainDraftBody). Setting model.sameDomainSheet to null is how each part closes the sheet.
 * The list is fetched one page at a time. An Unproved result shows the email-confirmation offer,
 * and a Listed result shows rows that start model.sameDomainOpen. Sending and confirming run on
 * model.scope, and local flags disable their buttons while a call is running.
 */
package ai.selrira.chief.places.chat

import ai.selrira.chief.client.ChiefError
import ai.selrira.chief.client.places.SameDomainConfirm
import ai.selrira.chief.client.places.SameDomainList
import ai.selrira.chief.client.places.SameDomainPerson
import ai.selrira.chief.contract.Boundary
import ai.selrira.chief.contract.pre
import ai.selrira.chief.guard.LaunchedEffect
import ai.selrira.chief.guard.ModalBottomSheet
import ai.selrira.chief.guard.clickable
import ai.selrira.chief.guard.semantics
import ai.selrira.chief.theme.ButtonKind
import ai.selrira.chief.theme.Chief
import ai.selrira.chief.theme.ChiefButton
import ai.selrira.chief.theme.ChiefField
import ai.selrira.chief.theme.ChiefIcon
import ai.selrira.chief.theme.ChiefIconView
import ai.selrira.chief.theme.ChiefText
import ai.selrira.chief.theme.ChiefType
import ai.selrira.chief.theme.PersonAvatar
import ai.selrira.chief.theme.Tokens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.unit.dp

import kotlinx.coroutines.launch

/**
 * One person in the list of people at your domain; tapping the row calls [open].
 */
@Composable
internal fun SameDomainRow(person: SameDomainPerson, open: () -> Unit) {
    val colors = Chief.colors
    // The outer padding insets the row from the sheet edge and the inner padding sits inside the
    // clickable area. heightIn keeps the tap area at least Tokens.Size.target tall.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = Tokens.Space.S3, vertical = 0.dp)
            .heightIn(min = Tokens.Size.target)
            .clickable(role = Role.Button, onClick = open)
            .semantics { contentDescription = "Write to ${person.name}" }
            .padding(horizontal = 10.dp, vertical = 6.dp),
        horizontalArrangement = Arrangement.spacedBy(Tokens.Space.S2),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The fixed 22dp box gives every avatar slot the same size, so the names line up.
        Box(Modifier.size(22.dp), contentAlignment = Alignment.Center) {
            PersonAvatar(person.name, person.picture, size = 22.dp)
        }
        // weight(1f) gives the name all remaining width, and the last argument limits it to one
        // line.
        ChiefText(person.name, ChiefType.ui.at(14f), colors.textSecondary, Modifier.weight(1f), 1)
    }
}

/**
 * A message to one person at your domain. Nothing is sent until the send button is pressed.
 */
@Composable
internal fun SameDomainDraftBody(model: ChatModel, draft: ChatSameDomainDraft) {
    val colors = Chief.colors
    // Both start over when a different draft is opened.
    val text = remember(draft.key) { mutableStateOf("") }
    // This is kept as a MutableState object rather than a delegated var so it can be handed to
    // model.sameDomainDraftSend, which can then clear it.
    var working = remember(draft.key) { mutableStateOf(false) }
    Row(Modifier, Arrangement.spacedBy(Tokens.Space.S2), Alignment.CenterVertically) {
        PersonAvatar(draft.name, draft.picture, size = Tokens.Size.avatarSmall)
        Column {
            ChiefText(draft.name, ChiefType.uiStrong.at(15f), colors.text, maxLines = 1)
            ChiefText("At ${draft.domain}", ChiefType.small, colors.textMuted, maxLines = 1)
        }
    }
    ChiefText("Write to ${draft.name}", ChiefType.uiStrong.at(14f), colors.text)
    ChiefField(text.value, { text.value = it }, "", Modifier.fillMaxWidth(), false)
    ChiefText(
        "Nothing happens until you send this: no conversation starts, and ${draft.name} is told nothing.",
        ChiefType.small, colors.textMuted,
    )
    // The notice lives on the model, so it can be set from outside this composable. Pressing
    // "Done" nulls it and the note disappears.
    model.sameDomainNotice?.let { notice ->
        ChatNote(notice, NoteTone.WARN, "Done", { model.sameDomainNotice = null })
    }
    Row(Modifier, Arrangement.spacedBy(Tokens.Space.S2)) {
        // Enabled only when the text is not blank and no send is running, so a draft of "   "
        // cannot be sent.
        ChiefButton(
            {
                // Setting working first disables the button on the next frame, before the launched
                // send starts.
                working.value = true
                // The text is read before launching, so edits made during the send do not change
                // what is sent.
                val words = text.value
                model.scope.launch { model.sameDomainDraftSend(draft, words, working) }
            },
            ButtonKind.PRIMARY,
            enabled = text.value.isNotBlank() && !working.value,
        ) { Text("Notice and write") }
        // Nulling the sheet removes this composable, and the remembered draft text goes with it.
        ChiefButton({ model.sameDomainSheet = null }, ButtonKind.QUIET) { Text("Not now") }
    }
}

/**
 * People at your own domain, one page at a time.
 */
@Composable
internal fun SameDomainEveryone(model: ChatModel) {
    val colors = Chief.colors
    // Changing page restarts the LaunchedEffect below, which fetches that page.
    var page by remember { mutableStateOf(0) }

    /** The page being read — kept while the next is being fetched. */
    var shown by remember { mutableStateOf<SameDomainList?>(null) }
    // Holds an error message to show in a note. Null means there is no error to show.
    var reading by remember { mutableStateOf<String?>(null) }

    // Keyed on page, so a new page cancels any fetch still running and starts a new one.
    LaunchedEffect(page) {
        try {
            // If sameDomainApi is null, fetched is null and the sheet closes.
            val fetched = model.sameDomainApi?.everyone(page)
            shown = fetched
            // Without a list there is nothing to show, so the sheet closes.
            if (shown == null) model.sameDomainSheet = null
        } catch (e: ChiefError) {
            reading = e.message
        } catch (e: Throwable) {
            // Any other throwable is rethrown after this block. When Boundary.fails(e) holds, a
            // generic message is stored for display first.
            if (Boundary.fails(e)) {
                try {
                    reading = ChiefError.wentWrong().message
                } catch (inner: Throwable) {
                    // A failure while building the generic message is dropped only if
                    // Boundary.contains it. Otherwise it propagates in place of e.
                    if (!Boundary.contains(inner)) throw inner
                }
            }
            throw e
        }
    }
    // Copied to a local val so the `when` below can smart-cast it, which the delegated var does
    // not allow.
    val data = shown
    ChiefText(data?.let { "People at ${it.domain}" } ?: "People at your domain", ChiefType.title, colors.text, Modifier.semantics { heading() })
    reading?.let { ChatNote(it, NoteTone.WARN, "Done", { reading = null }) }
    when (data) {
        // The spinner shows only while there is no list and no error. With an error and no list,
        // only the note appears.
        null -> if (reading == null) ChatProgress("Reading…")
        is SameDomainList.Unproved -> SameDomainUnconfirmed(model, data.confirm) { reading = it }
        is SameDomainList.Listed -> {
            ChiefText(
                "People at ${data.domain} whose address is confirmed and who let others there find them. " +
                    "Chief shows their names and nothing else. Nothing is sent until you write.",
                ChiefType.small, colors.textSecondary,
            )
            if (data.people.isEmpty()) ChiefText("Nobody else here yet.", ChiefType.small, colors.textMuted)
            // Each row opens its person with the whole current list passed along.
            data.people.forEach { person -> SameDomainRow(person) { model.scope.launch { model.sameDomainOpen(person, data) } } }
            // The paging row appears only if there is a page before or after this one. For
            // example, page 0 with more = true shows just "More".
            if (data.page > 0 || data.more) {
                Row(Modifier, Arrangement.spacedBy(Tokens.Space.S2)) {
                    if (data.page > 0) ChiefButton({ page = data.page - 1 }, ButtonKind.SECONDARY, true) { Text("Previous") }
                    if (data.more) ChiefButton({ page = data.page + 1 }, ButtonKind.SECONDARY, true) { Text("More") }
                }
            }
        }
    }
}

/**
 * Shown while your address is not confirmed; offers to mail a confirmation code when
 * [SameDomainConfirm.mails] allows it.
 */
@Composable
internal fun SameDomainUnconfirmed(model: ChatModel, confirm: SameDomainConfirm, fail: (String) -> Unit) {
    val colors = Chief.colors
    // Stays null until the confirm call passes back a code. Once set, the code is shown and the
    // button below is hidden.
    var code by remember { mutableStateOf<String?>(null) }
    var working by remember { mutableStateOf(false) }
    ChiefText(
        "Confirm your email to find people here, and to let them find you. ${confirm.words}",
        ChiefType.small, colors.textSecondary,
    )
    code?.let { ChiefText(it, ChiefType.small, colors.text) }
    if (code == null && confirm.mails) {
        ChiefButton(
            {
                working = true
                // The second lambda stores the returned code and clears working. Errors reach
                // fail, which in SameDomainEveryone fills the reading note.
                model.scope.launch { model.sameDomainConfirm(fail, { code = it; working = false }) }
            },
            ButtonKind.PRIMARY,
            true,
            enabled = !working,
        ) { Text("Email me a confirmation code") }
    }
}

/**
 * A tappable row; [words] must say what it opens.
 */
@Composable
internal fun SameDomainLink(words: String, icon: ChiefIcon? = null, open: () -> Unit) {
    // Unlike SameDomainRow there is no contentDescription override, so these words are the row's
    // only label.
    pre(words.isNotEmpty()) { "what it opens" }
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = Tokens.Space.S3, vertical = 0.dp)
            .heightIn(min = Tokens.Size.target)
            .clickable(role = Role.Button, onClick = open)
            .padding(horizontal = 10.dp, vertical = 6.dp),
        horizontalArrangement = Arrangement.spacedBy(Tokens.Space.S2),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Without an icon, the text starts at the row's padding.
        icon?.let { ChiefIconView(it, Chief.colors.textSecondary, Tokens.Size.iconSmall) }
        ChiefText(words, ChiefType.ui.at(13.5f), Chief.colors.textSecondary, Modifier.weight(1f), 1)
    }
}

/**
 * The bottom sheet for people at your domain: either the whole list or a draft to one of them.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun SameDomainSheet(chat: ChatModel, sheet: ChatSameDomainSheet) {
    // Dismissing the sheet by swipe or scrim clears chat.sameDomainSheet, the same as "Not now".
    ModalBottomSheet(
        onDismissRequest = { chat.sameDomainSheet = null },
        sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
        containerColor = Chief.colors.bg,
    ) {
        val scroll = rememberScrollState()
        // verticalScroll together with imePadding lets the draft field scroll above the keyboard
        // when it opens.
        Column(
            Modifier
                .fillMaxWidth()
                .verticalScroll(scroll)
                .imePadding()
                .padding(horizontal = Tokens.Space.S6)
                .padding(bottom = Tokens.Space.S6),
            Arrangement.spacedBy(Tokens.Space.S3),
            Alignment.Start,
        ) {
            // Binding sheet to s lets the Draft branch smart-cast and read s.draft.
            when (val s = sheet) {
                is ChatSameDomainSheet.Everyone -> SameDomainEveryone(chat)
                is ChatSameDomainSheet.Draft -> SameDomainDraftBody(chat, s.draft)
            }
        }
    }
}
