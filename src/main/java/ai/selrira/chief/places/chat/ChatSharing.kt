/*
 * Two bottom sheets, each driven by a state holder: one shares chosen memory sources as a link,
 * the other asks a conversation's other person for access to their sources. Each sheet starts its
 * holder's load when the holder is Idle, shows progress or a retry note until the holder is
 * Loaded, then shows a form. The primary button in the title row launches share or send on a
 * remembered coroutine scope. Once the holder has a result (shared or requestId), the form and
 * that button give way to a confirmation and Cancel reads Done. All values live in the holders;
 * the composables only read them and write user input back.
 */
package ai.selrira.chief.places.chat

import ai.selrira.chief.client.ChiefApi
import ai.selrira.chief.client.places.ShareSpan
import ai.selrira.chief.client.places.SpaceSummary
import ai.selrira.chief.guard.Checkbox
import ai.selrira.chief.guard.LaunchedEffect
import ai.selrira.chief.guard.ModalBottomSheet
import ai.selrira.chief.guard.RadioButton
import ai.selrira.chief.guard.clickable
import ai.selrira.chief.guard.rememberCoroutineScope
import ai.selrira.chief.guard.semantics
import ai.selrira.chief.theme.ButtonKind
import ai.selrira.chief.theme.Chief
import ai.selrira.chief.theme.ChiefType
import ai.selrira.chief.theme.ChiefButton
import ai.selrira.chief.theme.ChiefText
import ai.selrira.chief.theme.ChiefField
import ai.selrira.chief.theme.Eyebrow
import ai.selrira.chief.theme.Tokens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CheckboxDefaults
import androidx.compose.material3.RadioButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.text.AnnotatedString

import kotlinx.coroutines.launch

/**
 * Share your memory with someone, and ask someone for access to theirs.
 */

/** Share your memory. Sources, destination, span, label; then a link to copy. */
@Composable
fun ChatShareMemorySheet(share: ChatShareMemory, api: ChiefApi?, done: () -> Unit) {
    val c = Chief.colors
    // Share, send and retry coroutines are launched in this scope, which Compose cancels when the
    // sheet leaves the composition.
    val scope = rememberCoroutineScope()
    val clipboard = LocalClipboardManager.current

    // Keyed on the holder object, so the effect runs again only when a different ChatShareMemory
    // is passed. The Idle check stops it reloading a holder that has already loaded or failed;
    // after a failure, reloading goes through the Try again action below.
    LaunchedEffect(share) { if (share.state is SharingLoad.Idle) share.load(api) }

    // Passing true to rememberModalBottomSheetState skips the partly expanded state, so the sheet
    // opens fully.
    ModalBottomSheet(done, rememberModalBottomSheetState(true), containerColor = c.bg) {
        Column(
            Modifier.fillMaxWidth().verticalScroll(rememberScrollState()).padding(Tokens.Space.s5),
            verticalArrangement = Arrangement.spacedBy(Tokens.Space.s4),
        ) {
            // Cancel and commit always in the same place: next to the title.
            // Once the link exists there is no commit, only the copy row below.
            Row(verticalAlignment = Alignment.CenterVertically) {
                // Disabled while a share is in flight. After the share succeeds, the same callback
                // simply closes the sheet.
                ChiefButton(done, ButtonKind.QUIET, true, enabled = !share.sharing) {
                    Text(if (share.shared == null) "Cancel" else "Done")
                }
                ChiefText("Share memory", ChiefType.heading.at(18f), c.text,
                    Modifier.weight(1f).padding(horizontal = Tokens.Space.s2)
                        .semantics { heading() })
                // The commit button exists only until shared is set. Whether it is enabled follows
                // canShare, whose rules live in ChatShareMemory.
                if (share.shared == null) {
                    ChiefButton(
                        { scope.launch { share.share(api) } },
                        ButtonKind.PRIMARY,
                        true,
                        enabled = share.canShare,
                    ) { Text(if (share.sharing) "Sharing…" else "Share") }
                }
            }

            ChiefText(
                "A memory cap answers from the sources you choose, and nothing else of yours. " +
                    "Whoever holds it asks; you can revoke it in Caps.",
                ChiefType.small, c.textSecondary,
            )

            // Idle and Loading show the same progress line, because the effect above starts the
            // load right after the first composition. Failed shows the holder's words with a retry
            // that reruns load.
            when (val load = share.state) {
                is SharingLoad.Failed -> ChatNote(load.words, NoteTone.WARN, "Try again", onAction = {
                    scope.launch { share.load(api) }
                })
                SharingLoad.Idle, SharingLoad.Loading -> ChatProgress("Reading what you can share…")
                is SharingLoad.Loaded -> Unit
            }

            // Copied to a local so the null check smart-casts; a property of another class cannot
            // be smart-cast.
            val shared = share.shared
            if (shared != null) {
                ChatNote(share.madeWords, NoteTone.INFO)
                // Without a url the confirmation note still shows, but there is no copy row.
                shared.url?.let { url ->
                    ChiefButton(
                        { clipboard.setText(AnnotatedString(url)) },
                        ButtonKind.SECONDARY,
                        true,
                    ) { Text("Copy link") }
                }
            } else if (share.state is SharingLoad.Loaded) {
                ShareMemoryForm(share)
            }

            // Shown independently of the load state, so a failed share can appear beneath the
            // still-visible form.
            share.error?.let { ChatNote(it, NoteTone.BAD) }
        }
    }
}

/**
 * Renders the share form's four sections (sources, destination, span, label) as rows that write
 * straight into the holder.
 */
@Composable
private fun ShareMemoryForm(memory: ChatShareMemory) {
    val c = Chief.colors
    // While sharing, every checkbox and choice row is disabled, so the selection cannot change
    // under the request.
    val editable = !memory.sharing

    Eyebrow("Sources")
    // With no sources, this line replaces the list, because the loop below then draws nothing.
    if (memory.sources.isEmpty()) {
        ChiefText("Your memory holds no sources yet.", ChiefType.small, c.textSecondary)
    }
    // The whole row toggles its source, and so does the checkbox itself. Role.Checkbox tells
    // accessibility services what the row does.
    for (source in memory.sources) {
        Row(
            Modifier.fillMaxWidth().heightIn(min = Tokens.Size.target)
                .clickable(enabled = editable, role = Role.Checkbox) { memory.toggle(source) },
            horizontalArrangement = Arrangement.spacedBy(Tokens.Space.s2),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Checkbox(source in memory.chosen, { memory.toggle(source) }, enabled = editable,
                colors = CheckboxDefaults.colors(checkedColor = c.accent))
            ChiefText(source, ChiefType.ui, c.text)
        }
    }

    Eyebrow("Share with")
    // The conversation option is offered only if the holder has conversations.
    if (memory.conversations.isNotEmpty()) {
        Choice("In a conversation", memory.to == ChatShareMemory.To.CONVERSATION,
            enabled = editable) { memory.to = ChatShareMemory.To.CONVERSATION }
    }
    if (memory.to == ChatShareMemory.To.CONVERSATION) {
        // Each entry is destructured into a row, whose title is shown, and an id; picking one
        // stores that id in conversationCap.
        for ((row, id) in memory.conversations) {
            Choice(row.title, memory.conversationCap == id, enabled = editable,
                Modifier.padding(start = Tokens.Space.s6)) { memory.conversationCap = id }
        }
    }
    Choice("Someone, by email", memory.to == ChatShareMemory.To.PERSON, enabled = editable) {
        memory.to = ChatShareMemory.To.PERSON
    }
    if (memory.to == ChatShareMemory.To.PERSON) {
        // Input is cut to 254 characters; pasting 300 characters keeps the first 254.
        ChiefField(memory.email, { memory.email = it.take(254) },
            placeholder = "The address they sign in to Chief with",
            modifier = Modifier.fillMaxWidth())
    }
    // Like the conversation option, the space option appears only if there is at least one space.
    if (memory.spaces.isNotEmpty()) {
        Choice("In a space", memory.to == ChatShareMemory.To.SPACE, enabled = editable) {
            memory.to = ChatShareMemory.To.SPACE
        }
    }
    if (memory.to == ChatShareMemory.To.SPACE) {
        // Picking a space stores its id in spaceId, and the radio compares by that id.
        for (space: SpaceSummary in memory.spaces) {
            Choice(space.name, memory.spaceId == space.id, enabled = editable,
                Modifier.padding(start = Tokens.Space.s6)) { memory.spaceId = space.id }
        }
    }

    Eyebrow("For how long")
    // One choice per ShareSpan entry, in declaration order, each labelled by its own words.
    for (span in ShareSpan.entries) {
        Choice(span.words, memory.span == span, enabled = editable) { memory.span = span }
    }

    Eyebrow("Label")
    // Input is cut to 200 characters.
    ChiefField(memory.label, { memory.label = it.take(200) },
        placeholder = "What it is, as you'll see it in Caps",
        modifier = Modifier.fillMaxWidth())
}

// MARK: - Request access

/** Ask someone for some of their sources; they see it as a card and decide. */
@Composable
fun ChatRequestAccessSheet(request: ChatRequestAccess, api: ChiefApi?, done: () -> Unit) {
    val c = Chief.colors
    val scope = rememberCoroutineScope()

    // Same pattern as the share sheet: load once per holder, and only from Idle.
    LaunchedEffect(request) { if (request.state is SharingLoad.Idle) request.load(api) }

    ModalBottomSheet(done, rememberModalBottomSheetState(true), containerColor = c.bg) {
        Column(
            Modifier.fillMaxWidth().verticalScroll(rememberScrollState()).padding(Tokens.Space.s5),
            verticalArrangement = Arrangement.spacedBy(Tokens.Space.s4),
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // Disabled while the request is being sent. After sending, it reads Done and only
                // closes the sheet.
                ChiefButton(done, ButtonKind.QUIET, true, enabled = !request.sending) {
                    Text(if (request.requestId == null) "Cancel" else "Done")
                }
                ChiefText("Request access", ChiefType.heading.at(18f), c.text,
                    Modifier.weight(1f).padding(horizontal = Tokens.Space.s2)
                        .semantics { heading() })
                if (request.requestId == null) {
                    ChiefButton(
                        { scope.launch { request.send(api) } },
                        ButtonKind.PRIMARY,
                        true,
                        enabled = request.canSend,
                    ) { Text(if (request.sending) "Sending…" else "Send") }
                }
            }

            // The conversation's title is used as the other person's name in both the prompt and
            // the confirmation.
            val person = request.conversation.title
            when (val load = request.state) {
                is SharingLoad.Failed -> ChatNote(load.words, NoteTone.WARN, "Try again", onAction = {
                    scope.launch { request.load(api) }
                })
                SharingLoad.Idle, SharingLoad.Loading -> ChatProgress("Opening the conversation…")
                is SharingLoad.Loaded -> Unit
            }

            // Once requestId is set, the confirmation replaces the prompt and the text field, and
            // the Send button is gone from the title row.
            if (request.requestId != null) {
                ChatNote("Asked. $person sees it as a card and decides what to share.", NoteTone.INFO)
            } else {
                ChiefText(
                    "Ask $person for some of their sources. Say what for: they see your words " +
                        "exactly, and decide.", ChiefType.small, c.textSecondary,
                )
                // Input is cut to 4000 characters.
                ChiefField(request.words, { request.words = it.take(4000) },
                    placeholder = "What you'd like access to, and why",
                    modifier = Modifier.fillMaxWidth(), false, style = ChiefType.small)
            }

            request.error?.let { ChatNote(it, NoteTone.BAD) }
        }
    }
}

// MARK: - A choice row

@Composable
private fun Choice(label: String, selected: Boolean, enabled: Boolean,
    modifier: Modifier = Modifier, onSelect: () -> Unit) {
    val c = Chief.colors
    // The whole row, at least Tokens.Size.target tall, is clickable with Role.RadioButton and
    // calls onSelect. The caller's modifier comes first, so the indent on nested choices applies
    // outside the row.
    Row(
        modifier.fillMaxWidth().heightIn(min = Tokens.Size.target)
            .clickable(enabled = enabled, role = Role.RadioButton, onClick = onSelect),
        horizontalArrangement = Arrangement.spacedBy(Tokens.Space.s2),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The radio button shares onSelect with the row, so tapping either the dot or the label
        // selects the same value.
        RadioButton(selected, onSelect, enabled = enabled,
            colors = RadioButtonDefaults.colors(selectedColor = c.accent))
        ChiefText(label, ChiefType.ui, c.text)
    }
}
