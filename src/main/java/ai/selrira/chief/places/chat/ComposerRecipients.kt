/*
 * Renders the recipient side of the chat composer and the helpers it relies on. Carried draws the
 * strip above the input: reply target, reply destination, continuation, context chips, mentions,
 * the agent group and the group-mode count. To draws the recipient control and its dropdown
 * picker, and RecipientItem draws one row of that picker. All state lives in ChatThread.Composer
 * and ChatModel; the composables read it and call composer methods on clicks. The ids that
 * suggestions builds ("to:…", "chief", "person:…", "agent:…") are parsed back by completeMention,
 * so the two must keep the same formats; readChosenFile reads a picked file into memory under a 25
 * MiB cap.
 */
package ai.selrira.chief.places.chat

import ai.selrira.chief.contract.Drawing
import ai.selrira.chief.guard.AlertDialog
import ai.selrira.chief.guard.TextButton
import ai.selrira.chief.guard.clickable
import ai.selrira.chief.theme.Chief
import ai.selrira.chief.theme.ChiefIcon
import ai.selrira.chief.theme.ChiefIconView
import ai.selrira.chief.theme.ChiefText
import ai.selrira.chief.theme.ChiefType
import ai.selrira.chief.theme.Tokens.Size
import ai.selrira.chief.theme.Tokens.Space
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import kotlin.ranges.coerceAtLeast
import ai.selrira.chief.client.ChiefError
import ai.selrira.chief.client.places.ChatRecipient
import ai.selrira.chief.contract.pre
import ai.selrira.chief.guard.DropdownMenuItem
import ai.selrira.chief.guard.LaunchedEffect
import ai.selrira.chief.guard.semantics
import ai.selrira.chief.theme.Eyebrow
import ai.selrira.chief.theme.HaloMark
import ai.selrira.chief.theme.Tokens
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.size
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.OutlinedTextField
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.window.PopupProperties
import kotlinx.coroutines.delay
import ai.selrira.chief.contract.ContractKind
import ai.selrira.chief.contract.check
import android.content.ContentResolver
import android.net.Uri
import java.io.ByteArrayOutputStream
import java.io.IOException
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.ensureActive

// region carried chamber
@Composable
fun Carried(thread: ChatThread, composer: ChatThread.Composer, width: Dp) {
    // A negative inset is a drawing contract breach.
    Drawing.pre(width >= 0.dp) { "carried drawn with a negative width" }
    val c = Chief.colors
    // Modifier.padding rejects negative values, so the width is clamped to zero here as well as
    // being flagged by the contract check above.
    val inset = Modifier.padding(start = width.coerceAtLeast(0.dp))
    // The reply row appears only while a reply id is set; its Cancel button clears it through the
    // composer.
    composer.replyToId?.let { id ->
        Row(
            modifier = inset.padding(end = Space.s2),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(Space.s2),
        ) {
            // Label fallback: an explicit replyLabel wins, then the text of the message with this
            // id in the loaded page, then a generic phrase. With no label and the message not on
            // the current page, the row reads "Replying to the original request".
            val target = composer.replyLabel
                ?: thread.page?.messages?.firstOrNull { it.id == id }?.text
                ?: "the original request"
            ChiefText(
                "Replying to $target",
                ChiefType.small,
                c.textSecondary,
                Modifier.weight(1f),
                maxLines = 2,
            )
            // The box has a minimum height of TOUCH so the small text still gets a full touch
            // target.
            Box(
                Modifier
                    .heightIn(min = TOUCH)
                    .clickable(role = Role.Button) {
                        composer.cancelReply()
                    }
                    .padding(horizontal = Space.s2),
                contentAlignment = Alignment.Center,
            ) { ChiefText("Cancel reply", ChiefType.small, c.accentText) }
        }
    }
    // Shown on its own line, independent of whether a reply id is set.
    composer.replyDestination?.let { destination ->
        ChiefText(
            "Reply destination: $destination",
            ChiefType.small,
            c.textSecondary,
            inset,
        )
    }
    // The continuation row appears only when one is attached, and Remove detaches it through the
    // composer.
    composer.continuation?.let { continuation ->
        Row(
            modifier = inset.padding(end = Space.s2),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(Space.s2),
        ) {
            ChiefIconView(ChiefIcon.REFRESH, c.textSecondary, Size.iconSmall)
            ChiefText(
                "Continuation attached · ${continuation.label}",
                ChiefType.small,
                c.textSecondary,
                Modifier.weight(1f),
                maxLines = 1,
            )
            Box(
                Modifier
                    .heightIn(min = TOUCH)
                    .clickable(role = Role.Button) {
                        composer.removeContinuation()
                    }
                    .padding(horizontal = Space.s2),
                contentAlignment = Alignment.Center,
            ) { ChiefText("Remove", ChiefType.small, c.accentText) }
        }
    }
    // The chip row scrolls horizontally, so many chips stay on one line instead of wrapping.
    if (composer.chips.isNotEmpty()) {
        Row(
            modifier = inset.horizontalScroll(rememberScrollState()),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // A chip without a projectId gets the document icon; one with a projectId gets the
            // work icon. Each chip removes only itself.
            composer.chips.forEach { chip ->
                ComposerChip(
                    chip.title,
                    if (chip.projectId == null) ChiefIcon.DOC else ChiefIcon.WORK,
                    "Remove ${chip.title}",
                    { composer.removeChip(chip) },
                )
            }
            // Placed after the last chip, so the clear-all button scrolls with the chips.
            Box(
                Modifier
                    .heightIn(min = TOUCH)
                    .clickable(role = Role.Button) {
                        composer.clearChips()
                    }
                    .padding(horizontal = Space.s2),
                contentAlignment = Alignment.Center,
            ) { ChiefText("Remove all context", ChiefType.small, c.textSecondary) }
        }
    }
    // The mention row appears if either the Chief mention or at least one other mention is
    // present.
    if (composer.chiefMention != null || composer.mentions.isNotEmpty()) {
        Row(
            modifier = inset.horizontalScroll(rememberScrollState()),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // The Chief mention, when set, is drawn before the other mentions.
            composer.chiefMention?.let { title ->
                ComposerChip(
                    title,
                    null,
                    "Remove mention of your Chief",
                    { composer.removeChiefMention() },
                )
            }
            // Each mention chip shows the composer's token text for the choice and removes only
            // that choice.
            composer.mentions.forEach { choice ->
                ComposerChip(
                    ChatThread.token(choice),
                    null,
                    "Remove mention of ${choice.label}",
                    { composer.removeMention(choice) },
                )
            }
        }
    }
    // Builds a map from agentId to "agent name · participant name" across all participants; toMap
    // keeps the last pair if an agentId repeats.
    composer.agentGroup?.let { group ->
        val names = thread.participants
            .flatMap { participant ->
                participant.agents.map { agent ->
                    agent.agentId to "${agent.name} · ${participant.name}"
                }
            }
            .toMap()
        Box(modifier = inset, contentAlignment = Alignment.TopStart) {
            ComposerChip(
                "@agents",
                ChiefIcon.AGENT,
                "Remove @agents",
                { composer.removeAgentGroup() },
            )
        }
        // Keyed on the group, so a different group starts with the agent sheet closed.
        var sheet by remember(group) { mutableStateOf(false) }
        val lead = group.leadAgentId
        // An agent id missing from the names map is shown as the raw id.
        if (lead != null) {
            ChiefText(
                "Lead · ${names[lead] ?: lead}",
                ChiefType.small,
                c.textSecondary,
                inset,
            )
        }
        // The count button opens the sheet that lists every agent in the group.
        TextButton(onClick = { sheet = true }, modifier = inset) {
            ChiefText("${group.agentIds.size} agents", ChiefType.small, Chief.colors.accentText)
        }
        if (sheet) AlertDialog(
            onDismissRequest = { sheet = false },
            confirmButton = {
                TextButton(
                    onClick = { sheet = false },
                    content = { ChiefText("Done", ChiefType.small, Chief.colors.accentText) },
                )
            },
            title = { ChiefText("Agent group", ChiefType.small, Chief.colors.textSecondary) },
            text = {
                LazyColumn {
                    // Items are read by index from agentIds; the lead agent gets a "lead" suffix
                    // and the accent colour.
                    items(group.agentIds.size) { item ->
                        val id = group.agentIds[item]
                        ChiefText(
                            if (id == lead) "${names[id] ?: id} · lead" else names[id] ?: id,
                            ChiefType.small,
                            if (id == lead) c.accentText else c.textSecondary,
                        )
                    }
                }
            },
        )
    }
    // In group mode the strip also repeats how many sessions are selected.
    if (composer.groupMode) ChiefText(
        "${composer.groupRecipients.size} selected sessions",
        ChiefType.small,
        c.textSecondary,
        inset,
    )
}
// endregion

/**
 * The recipient control: an @ icon or a "To …" label that opens a searchable
 * recipient picker.
 */
@Composable
internal fun To(
    model: ChatModel,
    thread: ChatThread,
    composer: ChatThread.Composer,
    iconOnly: Boolean,
    expanded: Boolean,
    onOpen: () -> Unit,
    onDismiss: () -> Unit,
    onClose: () -> Unit,
) {
    val palette = Chief.colors
    // The picker is only for threads that are not shared.
    pre(!thread.shared) { "this thread has no single recipient" }
    // These values are remembered per thread id, so switching threads resets the query, the
    // results, the error and the advanced toggle.
    var query by remember(thread.id) { mutableStateOf("") }
    var results by remember(thread.id) { mutableStateOf<List<ChatRecipient>>(emptyList()) }
    var error by remember(thread.id) { mutableStateOf<String?>(null) }
    var advancedOpen by remember(thread.id) { mutableStateOf(false) }

    // Recipients are refreshed each time the picker opens.
    LaunchedEffect(expanded) { if (expanded) model.refreshRecipients() }
    // The effect restarts whenever the menu opens or closes, the query changes or the thread
    // changes; a restart cancels the running lookup.
    LaunchedEffect(expanded, query, thread.id) {
        // Closing the menu or clearing the query also clears old results and errors, so they do
        // not linger into the next search.
        if (!expanded || query.isBlank()) {
            results = emptyList()
            error = null
            return@LaunchedEffect
        }
        // Debounce: each keystroke restarts the effect, so a lookup runs only once the query has
        // stayed unchanged for 250 ms.
        delay(250)
        try {
            // Only ChiefError is caught here; any other exception is not handled in this effect.
            results = thread.lookupRecipients(query)
            error = null
        } catch (failure: ChiefError) {
            // A failed lookup shows its message instead of an empty result.
            results = emptyList()
            error = failure.message
        }
    }

    val agentLabel = agentHere(model, thread)
    // Label precedence: group mode shows the selection count; otherwise the chosen recipient, then
    // the thread's agent handle, then "Chief". For example, with no recipient and a thread whose
    // agent slug is "ops", the label is "@ops".
    val label = when {
        composer.groupMode -> "${composer.groupRecipients.size} selected sessions"
        else -> composer.recipient?.label ?: agentLabel ?: "Chief"
    }
    // Group mode forces the advanced section open whatever the toggle says.
    val advancedVisible = advancedOpen || composer.groupMode

    Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
        Box {
            if (iconOnly) {
                // The icon-only variant has no visible text, so the label becomes its
                // accessibility description.
                Box(Modifier.size(TOUCH).clickable(role = Role.Button, onClick = onOpen).semantics { contentDescription = label }, contentAlignment = Alignment.Center) {
                    ChiefIconView(ChiefIcon.AT, palette.textSecondary, 19.dp)
                }
            } else {
                Row(
                    Modifier.padding(start = 2.dp).heightIn(min = TOUCH)
                        .clickable(role = Role.Button, onClick = onOpen).semantics { contentDescription = label },
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                ) {
                    // The halo mark appears only when the label falls back to the default "Chief".
                    if (composer.recipient == null && !composer.groupMode && agentLabel == null) {
                        HaloMark(14.dp)
                    }
                    ChiefText("To $label", style = ChiefType.small.at(13f), color = palette.text, maxLines = 1)
                    // The chevron is rotated 90 degrees so it points down under the label.
                    ChiefIconView(ChiefIcon.CHEVRON, palette.textMuted, 12.dp, modifier = Modifier.rotate(90f))
                }
            }

            DropdownMenu(
                expanded = expanded,
                onDismissRequest = onDismiss,
                modifier = Modifier.heightIn(max = 440.dp).background(palette.surface),
                // Whether the menu takes window focus follows the menu policy for the
                // advanced picker's visibility.
                properties = PopupProperties(
                    focusable = ComposerMenuPolicy.menuNeedsWindowFocus(
                        menu = ComposerMenu.TO,
                        wantsFocus = advancedVisible,
                    ),
                ),
            ) {
                // Choosing Chief clears the recipient and closes the menu.
                DropdownMenuItem(onClick = { composer.chooseRecipient(null); onClose() }, text = { ChiefText("Chief", color = palette.text) }, leadingIcon = { HaloMark(16.dp) })
                if (advancedVisible) {
                    // Entering group mode keeps the menu open so sessions can be toggled.
                    DropdownMenuItem(onClick = { composer.chooseGroup(true) }, text = { ChiefText("Select sessions") })
                }
                if (advancedVisible) {
                    // Typed queries are cut to 200 characters.
                    OutlinedTextField(
                        value = query, onValueChange = { query = it.take(200) },
                        modifier = Modifier.padding(horizontal = Tokens.Space.s2), label = { ChiefText("Search sessions") }, singleLine = true,
                    )
                }
                // The lookup error from the debounced search, shown above the list.
                error?.let { ChiefText(it, style = ChiefType.small, color = palette.danger, modifier = Modifier.padding(Tokens.Space.s2)) }
                // A blank query lists the model's cached recipients; otherwise the debounced
                // lookup results are used.
                val base = if (query.isBlank()) model.recipients else results
                // Group members come first so they stay listed even when a search leaves them out,
                // and distinctBy keeps the first entry per value. Group mode drops "@" agents:
                // with group [s1] and results [s1, @ops], only s1 remains.
                val recipients = (composer.groupRecipients + base).distinctBy { it.value }
                    .filter { !composer.groupMode || !it.value.startsWith("@") }
                // Values starting with "@" are agents and everything else is a session; the two
                // lists are drawn in separate sections.
                val agents = recipients.filter { it.value.startsWith("@") }
                val sessions = recipients.filterNot { it.value.startsWith("@") }
                if (agents.isNotEmpty()) {
                    Eyebrow("Your agents", Modifier.padding(horizontal = Tokens.Space.s3, vertical = Tokens.Space.s1))
                }
                // Agents are listed whether or not the advanced section is open.
                agents.forEach { RecipientItem(thread, composer, it) { onClose() } }
                // Toggles the advanced section. In group mode it stays visible anyway because
                // advancedVisible also checks groupMode.
                DropdownMenuItem(
                    onClick = { advancedOpen = !advancedOpen },
                    text = { ChiefText("Advanced connections") },
                )
                if (sessions.isNotEmpty() && advancedVisible) {
                    Eyebrow("Sessions", Modifier.padding(horizontal = Tokens.Space.s3, vertical = Tokens.Space.s1))
                }
                // Sessions are listed only while the advanced section is visible.
                if (advancedVisible) sessions.forEach { RecipientItem(thread, composer, it) { onClose() } }
                // The memory note shows only while recipients are not being read.
                if (!model.readingRecipients) {
                    model.recipientsMemoryNote?.let {
                        ChiefText(it, style = ChiefType.small, color = palette.textSecondary, modifier = Modifier.padding(Tokens.Space.s3))
                    }
                }
                // Status precedence: reading in progress, then the model's recipients error, then
                // the no-match note for a search. The no-match note is skipped when a lookup error
                // is already shown.
                if (model.readingRecipients) {
                    ChatProgress("Reading your sessions…", Modifier.padding(Tokens.Space.s3))
                } else if (model.recipientsError != null) {
                    ChiefText(model.recipientsError!!, style = ChiefType.small, color = palette.textSecondary, modifier = Modifier.padding(Tokens.Space.s3))
                } else if (query.isNotBlank() && sessions.isEmpty() && error == null) {
                    // A search that found no sessions says so.
                    ChiefText(
                        "No exact recipient in the current results.",
                        style = ChiefType.small,
                        color = palette.textSecondary,
                        modifier = Modifier.padding(Tokens.Space.s3),
                    )
                }
                // Group mode closes only through Done or dismissal, because tapping a session
                // toggles it without closing.
                if (composer.groupMode) {
                    DropdownMenuItem(onClick = onClose, text = { ChiefText("Done") })
                }
            }
        }

        // With a recipient chosen, the full variant shows its detail and a way
        // back to Chief.
        composer.recipient?.let { recipient ->
            if (!iconOnly) {
                // Shown only for the full variant; the icon-only variant never shows recipient
                // detail.
                Row(
                    Modifier.padding(start = 2.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(Tokens.Space.s2),
                ) {
                    recipient.detail?.let {
                        ChiefText(it, style = ChiefType.mono.at(11f), color = palette.textMuted, modifier = Modifier.weight(1f, fill = false), maxLines = 1)
                    }
                    // Clears the recipient but leaves the menu state untouched.
                    Box(
                        Modifier.heightIn(min = TOUCH)
                            .clickable(role = Role.Button) { composer.chooseRecipient(null) },
                        contentAlignment = Alignment.Center,
                    ) { ChiefText("Choose Chief", style = ChiefType.small.at(12f), color = palette.accentText) }
                }
            }
        }
    }
}

/** The `@handle` of the agent a one-to-one thread is with, or null for shared or unknown threads. */
fun agentHere(model: ChatModel, thread: ChatThread): String? {
    // Shared threads and threads without an id have no single agent.
    if (thread.shared || thread.id.isEmpty()) return null
    // The agent row's handle is preferred; the thread row's agent slug is the fallback.
    val handle = model.agentRowFor(thread.id)?.handle ?: model.row(thread.id)?.agentSlug ?: return null
    // Normalises the handle, so " @@ops " becomes "ops" because trimStart drops every leading "@".
    val bare = handle.trim().trimStart('@').trim()
    // A handle made only of "@" and spaces yields nothing.
    if (bare.isEmpty()) return null
    val mention = "@$bare"
    // By construction the mention starts with "@" and has at least one more character, so this
    // postcondition always holds.
    check(ContractKind.POSTCONDITION, mention.startsWith("@") && mention.length > 1) {
        "agent mention must be @-prefixed and non-empty"
    }
    return mention
}

/**
 * Reads a picked file into memory, up to 25 MiB. [progress] gets the display name and the
 * fraction read (null when the size is unknown) once before reading and then after every MiB.
 * Returns the bytes, the display name and the MIME type.
 */
suspend fun readChosenFile(
    resolver: ContentResolver,
    uri: Uri,
    progress: suspend (String, Float?) -> Unit,
): Triple<ByteArray, String, String> {
    // Only a plausible, printable-ASCII MIME type is trusted.
    val mime =
        resolver.getType(uri)?.takeIf { type -> type.length in 3..200 && type.all { c -> c in '!'..'~' } }
            ?: "application/octet-stream"
    // Defaults used when the provider reports no usable name or size.
    var name = "file"
    var size: Long? = null
    // Only the first row is read, and missing or null columns leave the defaults in place.
    resolver.query(uri, arrayOf("_display_name", "_size"), null, null, null)?.use { cursor ->
        if (cursor.moveToFirst()) {
            val nameIndex = cursor.getColumnIndex("_display_name")
            val sizeIndex = cursor.getColumnIndex("_size")
            if (nameIndex >= 0 && !cursor.isNull(nameIndex)) {
                // A name is kept only if it is 1 to 1000 characters after trimming; otherwise it
                // stays "file".
                cursor.getString(nameIndex)?.trim()?.takeIf { it.length in 1..1000 }?.let { name = it }
            }
            if (sizeIndex >= 0 && !cursor.isNull(sizeIndex)) {
                // A size of zero or less is treated as unknown.
                size = cursor.getLong(sizeIndex).takeIf { it > 0L }
            }
        }
    }
    val declared = size
    // 26,214,400 bytes is 25 × 1,048,576, the 25 MiB limit.
    val cap = 26_214_400
    // A declared size over the cap is rejected before the stream is opened.
    if (declared != null && declared > cap) {
        throw ChatFileTooLarge(name, declared)
    }
    // The first report gives 0 when the size is known and null when it is not.
    progress(name, if (declared != null) 0f else null)
    val input = resolver.openInputStream(uri) ?: throw IOException("The original could not be opened")
    val bytes =
        input.use { stream ->
            val out = ByteArrayOutputStream(declared?.toInt()?.coerceIn(8192, cap) ?: 65536)
            val buffer = ByteArray(65536)
            var nextReport = 1_048_576L
            while (true) {
                // Checked before each read, so a cancelled coroutine stops reading between chunks.
                coroutineContext.ensureActive()
                val read = stream.read(buffer)
                if (read < 0) break
                // The cap is checked against bytes actually read, because the declared size can be
                // missing or wrong; the buffer itself never grows past the cap.
                if (out.size() + read.toLong() > cap) {
                    // Keep counting past the cap, up to a bound, only to report the real size.
                    var total = out.size() + read.toLong()
                    // Counting stops at 8,000,000,000 bytes, so for bigger streams the reported
                    // total is only a lower bound.
                    while (total < 8_000_000_000L) {
                        coroutineContext.ensureActive()
                        val more = stream.read(buffer)
                        if (more < 0) break
                        total += more.toLong()
                    }
                    throw ChatFileTooLarge(name, total)
                }
                out.write(buffer, 0, read)
                // Reports happen each time the data crosses another MiB boundary. With 64 KiB
                // reads, the sixteenth read reaches exactly 1,048,576 bytes, reports, and moves
                // the next boundary to 2 MiB.
                if (out.size() < nextReport) continue
                nextReport += 1_048_576L
                progress(
                    name,
                    declared?.let { (out.size().toFloat() / maxOf(it, out.size().toLong())).coerceIn(0f, 1f) },
                )
            }
            out.toByteArray()
        }
    val result = Triple(bytes, name, mime)
    // Guaranteed by the check inside the loop, which throws before the buffer would pass the cap.
    check(ContractKind.POSTCONDITION, result.first.size <= cap) {
        "read file is larger than the cap"
    }
    return result
}

/** The @-mention candidates for this thread that match what is typed, at most six. */
internal fun suggestions(model: ChatModel, thread: ChatThread, typed: String): List<ComposerSuggestion> {
    // Candidates are added in priority order, because only the first six that match are kept.
    val out = mutableListOf<ComposerSuggestion>()
    if (thread.shared) {
        // The group candidate is offered only when the shared thread is bound to a space.
        if (thread.boundSpace != null) {
            out +=
                ComposerSuggestion(
                    "agents",
                    title = "@agents",
                    detail = "One group answer",
                    icon = ChiefIcon.AGENT,
                )
        }
        // Your Chief is offered only when you are here with an assistant agent.
        if (thread.participants.any { it.you && it.agents.any { a -> a.kind == "assistant" } }) {
            out +=
                ComposerSuggestion(
                    "chief",
                    title = "Your Chief",
                    detail = null,
                    icon = ChiefIcon.AGENT,
                )
        }
        // Every other participant is offered under the id "person:" plus their userId, which
        // completeMention matches exactly.
        thread.participants.forEach { participant ->
            if (participant.you) return@forEach
            out +=
                ComposerSuggestion(
                    "person:${participant.userId}",
                    title = participant.name,
                    detail =
                        // A guest's name is freely chosen and unverified, so say so.
                        if (model.spaces.isGuest(participant.userId)) "Guest \u00b7 name not verified" else participant.handle,
                    icon = ChiefIcon.PERSON,
                )
        }
        thread.participants.forEach { participant ->
            participant.agents.forEach { agent ->
                // Only agents that take messages and are primary or read here; your own
                // assistant is offered as Your Chief instead.
                val level = model.spaces.readsWhen(agent.agentId)
                // An agent qualifies if it is a primary identity or has a reading level in the
                // spaces model, it accepts messages, and it is not your own assistant.
                if ((agent.primaryIdentity || level != null) &&
                    agent.acceptsMessages &&
                    !(agent.yours && agent.kind == "assistant")
                ) {
                    out +=
                        ComposerSuggestion(
                            "agent:${agent.agentId}",
                            title = ChatPeopleWords.agentName(agent, participant),
                            detail = level ?: model.spaces.levelLine(agent.agentId) ?: ChatPeopleWords.agentReach(agent, participant),
                            icon = ChiefIcon.AGENT,
                        )
                }
            }
        }
    } else {
        // The id "to:" has an empty rest, which completeMention turns into choosing Chief.
        out +=
            ComposerSuggestion(
                "to:",
                title = "Chief",
                detail = null,
                icon = ChiefIcon.AGENT,
            )
        // Only agent recipients (values starting with "@") are offered in a private thread;
        // sessions are not.
        model.recipients.filter { it.value.startsWith("@") }.forEach { recipient ->
            out +=
                ComposerSuggestion(
                    "to:${recipient.value}",
                    title = recipient.label,
                    detail = recipient.detail,
                    icon = if (recipient.value.startsWith("@")) ChiefIcon.AGENT else ChiefIcon.TERMINAL,
                )
        }
    }
    // Each candidate is matched against both title and detail, with a missing detail treated as
    // empty. For example, eight matching private-thread candidates keep Chief and the first five
    // agents.
    return out
        .filter { candidate ->
            ComposerTypedAt.matches(
                typed,
                candidate.title,
                candidate.detail.orEmpty(),
            )
        }
        .take(6)
        .also { filtered ->
            ai.selrira.chief.contract.check(ai.selrira.chief.contract.ContractKind.POSTCONDITION, filtered.size <= 6) {
                "chat composer suggestions kept more than six"
            }
        }
}

/**
 * Completes what is typed after "@" with [choice]. A shared thread mentions the person or agent
 * chosen, asks your Chief, or previews the agents group; a private thread chooses the recipient.
 * [partial] is the typed text the choice replaces.
 */
internal fun ChatModel.completeMention(
    thread: ChatThread,
    composer: ChatThread.Composer,
    partial: String?,
    choice: ComposerSuggestion,
) {
    val id = choice.id
    // In a private thread every id is read as a recipient choice; an id without the "to:" prefix
    // is looked up unchanged.
    if (!thread.shared) {
        // "to:abc" looks up "abc"; an empty rest, or no match, chooses Chief.
        val value = id.removePrefix("to:")
        composer.chooseRecipient(recipients.firstOrNull { it.value == value }.takeIf { value.isNotEmpty() }, partial)
        return
    }
    when {
        // The group id only previews the agent group; it does not confirm it.
        id == "agents" -> composer.previewAgents(partial)
        // "chief" and "chief:" leave no device; "chief:abc" names device abc.
        id == "chief" || id.startsWith("chief:") ->
            composer.setChief(true, id.removePrefix("chief").removePrefix(":").takeIf { it.isNotEmpty() }, partial)
        // A person or agent id that matches no current participant leaves the composer unchanged.
        // Agents are searched across all participants and the first agentId match wins.
        id.startsWith("person:") ->
            thread.participants.firstOrNull { id == "person:" + it.userId }
                ?.let { composer.mention(ChatPeopleWords.choice(it), partial) }
        else -> thread.participants
            .flatMap { participant -> participant.agents.map { participant to it } }
            .firstOrNull { (_, agent) -> id == "agent:" + agent.agentId }
            ?.let { (participant, agent) -> composer.mention(ChatPeopleWords.choice(agent, participant), partial) }
    }
}

/**
 * Draws one picker row with the recipient label and detail, an agent or terminal icon chosen by
 * the "@" prefix, and a check mark when selected. In group mode a tap toggles membership and keeps
 * the menu open; otherwise it chooses the recipient and closes.
 */
@Composable
internal fun RecipientItem(thread: ChatThread, composer: ChatThread.Composer, target: ChatRecipient, onClose: () -> Unit) {
    val c = Chief.colors
    // In group mode every recipient already in the group is marked, otherwise only the chosen one.
    val selected = if (composer.groupMode) {
        composer.groupRecipients.any { recipient -> recipient.value == target.value }
    } else {
        composer.recipient?.value == target.value
    }
    // Only the label and detail are limited to one line; a long label is cut rather than wrapped.
    DropdownMenuItem(
        text = {
            Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                ChiefText(target.label, ChiefType.ui.at(13.5f), c.text, maxLines = 1)
                target.detail?.let { detail ->
                    ChiefText(detail, ChiefType.mono.at(11f), c.textMuted, maxLines = 1)
                }
            }
        },
        onClick = {
            if (composer.groupMode) composer.toggleGroup(target) else {
                composer.chooseRecipient(target)
                onClose()
            }
        },
        leadingIcon = {
            ChiefIconView(
                if (target.value.startsWith("@")) ChiefIcon.AGENT else ChiefIcon.TERMINAL,
                tint = c.textSecondary,
                size = Tokens.Size.iconSmall,
            )
        },
        trailingIcon = if (selected) {
            {
                // The trailing slot is filled only for a selected row; unselected rows pass null
                // and get no trailing icon.
                ChiefIconView(
                    ChiefIcon.CHECK,
                    tint = c.accentText,
                    size = Tokens.Size.iconSmall,
                )
            }
        } else {
            null
        },
    )
}
