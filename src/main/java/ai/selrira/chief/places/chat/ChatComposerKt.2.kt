package ai.selrira.chief.places.chat

import ai.selrira.chief.client.ChiefError
import ai.selrira.chief.client.places.ChatRecipient
import ai.selrira.chief.contract.pre
import ai.selrira.chief.guard.DropdownMenuItem
import ai.selrira.chief.guard.LaunchedEffect
import ai.selrira.chief.guard.clickable
import ai.selrira.chief.guard.semantics
import ai.selrira.chief.theme.Chief
import ai.selrira.chief.theme.ChiefIcon
import ai.selrira.chief.theme.ChiefIconView
import ai.selrira.chief.theme.ChiefText
import ai.selrira.chief.theme.ChiefType
import ai.selrira.chief.theme.Eyebrow
import ai.selrira.chief.theme.HaloMark
import ai.selrira.chief.theme.Tokens
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.heightIn
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.OutlinedTextField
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
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.PopupProperties
import kotlinx.coroutines.delay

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
    // Keyed on thread.id, so switching threads resets the query, results, error and advanced
    // toggle instead of carrying them over.
    var query by remember(thread.id) { mutableStateOf("") }
    var results by remember(thread.id) { mutableStateOf<List<ChatRecipient>>(emptyList()) }
    var error by remember(thread.id) { mutableStateOf<String?>(null) }
    var advancedOpen by remember(thread.id) { mutableStateOf(false) }

    // Recipients are refreshed each time the picker opens.
    LaunchedEffect(expanded) { if (expanded) model.refreshRecipients() }
    LaunchedEffect(expanded, query, thread.id) {
        // A closed picker or blank query clears stale results and errors, so reopening never shows
        // an old search.
        if (!expanded || query.isBlank()) {
            results = emptyList()
            error = null
            return@LaunchedEffect
        }
        // Each keystroke changes the query and restarts this effect, cancelling a pending lookup.
        // Only a query left unchanged for 250 ms reaches lookupRecipients.
        delay(250)
        try {
            results = thread.lookupRecipients(query)
            error = null
        } catch (failure: ChiefError) {
            // A failed lookup shows its message instead of an empty result.
            results = emptyList()
            // If the failure has no message, error stays null. No error text shows, and the "No
            // exact recipient" note can appear instead.
            error = failure.message
        }
    }

    val agentLabel = agentHere(model, thread)
    // For example, three group recipients give "3 selected sessions". Otherwise the chosen
    // recipient, then the agent here, then "Chief" supplies the label.
    val label = when {
        composer.groupMode -> "${composer.groupRecipients.size} selected sessions"
        else -> composer.recipient?.label ?: agentLabel ?: "Chief"
    }
    // Group mode keeps the advanced section open whatever the toggle says, so the session list and
    // search stay reachable while selecting.
    val advancedVisible = advancedOpen || composer.groupMode

    Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
        Box {
            if (iconOnly) {
                // The icon-only button has no visible text, so the label is its accessibility
                // description.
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
                    // This is the same condition under which the label falls back to "Chief", so
                    // the mark appears only with that fallback.
                    if (composer.recipient == null && !composer.groupMode && agentLabel == null) {
                        HaloMark(14.dp)
                    }
                    ChiefText("To $label", style = ChiefType.small.at(13f), color = palette.text, maxLines = 1)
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
                // Choosing Chief clears any recipient and closes the menu.
                DropdownMenuItem(onClick = { composer.chooseRecipient(null); onClose() }, text = { ChiefText("Chief", color = palette.text) }, leadingIcon = { HaloMark(16.dp) })
                if (advancedVisible) {
                    // Entering group mode keeps the menu open so sessions can be picked. Only
                    // "Done" or dismissal closes it.
                    DropdownMenuItem(onClick = { composer.chooseGroup(true) }, text = { ChiefText("Select sessions") })
                }
                if (advancedVisible) {
                    // The query is capped at 200 characters.
                    OutlinedTextField(
                        value = query, onValueChange = { query = it.take(200) },
                        modifier = Modifier.padding(horizontal = Tokens.Space.s2), label = { ChiefText("Search sessions") }, singleLine = true,
                    )
                }
                error?.let { ChiefText(it, style = ChiefType.small, color = palette.danger, modifier = Modifier.padding(Tokens.Space.s2)) }
                // A blank query lists the model's recipients, and any other query lists the lookup
                // results.
                val base = if (query.isBlank()) model.recipients else results
                // Selected group recipients come first, so they stay listed even when the current
                // results omit them. distinctBy keeps the first entry for each value.
                val recipients = (composer.groupRecipients + base).distinctBy { it.value }
                    .filter { !composer.groupMode || !it.value.startsWith("@") }
                val agents = recipients.filter { it.value.startsWith("@") }
                val sessions = recipients.filterNot { it.value.startsWith("@") }
                if (agents.isNotEmpty()) {
                    Eyebrow("Your agents", Modifier.padding(horizontal = Tokens.Space.s3, vertical = Tokens.Space.s1))
                }
                agents.forEach { RecipientItem(thread, composer, it) { onClose() } }
                DropdownMenuItem(
                    onClick = { advancedOpen = !advancedOpen },
                    text = { ChiefText("Advanced connections") },
                )
                if (sessions.isNotEmpty() && advancedVisible) {
                    Eyebrow("Sessions", Modifier.padding(horizontal = Tokens.Space.s3, vertical = Tokens.Space.s1))
                }
                if (advancedVisible) sessions.forEach { RecipientItem(thread, composer, it) { onClose() } }
                // The memory note shows only while recipients are not being read.
                if (!model.readingRecipients) {
                    model.recipientsMemoryNote?.let {
                        ChiefText(it, style = ChiefType.small, color = palette.textSecondary, modifier = Modifier.padding(Tokens.Space.s3))
                    }
                }
                // Reading takes precedence over the recipients error, which takes precedence over
                // the empty-search note. The note is also held back when the lookup failed.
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
                if (composer.groupMode) {
                    DropdownMenuItem(onClick = onClose, text = { ChiefText("Done") })
                }
            }
        }

        // With a recipient chosen, the full variant shows its detail and a way
        // back to Chief.
        composer.recipient?.let { recipient ->
            if (!iconOnly) {
                Row(
                    Modifier.padding(start = 2.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(Tokens.Space.s2),
                ) {
                    recipient.detail?.let {
                        ChiefText(it, style = ChiefType.mono.at(11f), color = palette.textMuted, modifier = Modifier.weight(1f, fill = false), maxLines = 1)
                    }
                    // This resets to Chief directly, without opening the picker.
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
