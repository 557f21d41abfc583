package ai.selrira.chief.places.chat

import ai.selrira.chief.client.places.ThreadReaction
import ai.selrira.chief.guard.CustomAccessibilityAction
import ai.selrira.chief.guard.LaunchedEffect
import ai.selrira.chief.guard.combinedClickable
import ai.selrira.chief.guard.onGloballyPositioned
import ai.selrira.chief.guard.semantics
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Intent
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.boundsInWindow
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalViewConfiguration
import androidx.compose.ui.semantics.customActions

// Composition locals tying the screen-level selection + sheet model to content

val LocalChatSelection: ProvidableCompositionLocal<ChatSelection?> = compositionLocalOf { null }

val LocalChatMessageSheets: ProvidableCompositionLocal<ChatMessageSheets?> = compositionLocalOf { null }

@Composable
fun ChatMessageWithActions(
    actions: ChatMessageActions?,
    content: @Composable () -> Unit,
) {
    // Without actions, the content renders bare, with no gestures, effects, sheets or
    // accessibility actions.
    if (actions == null) {
        content()
        return
    }
    val context = LocalContext.current
    // Falls back to a local selection when no screen-level one is provided, remembered so it
    // survives recomposition.
    val selection: ChatSelection = LocalChatSelection.current ?: remember { ChatSelection() }
    // Keyed on message id and selection, so a different message or selection gets fresh sheet
    // state.
    val sheets: ChatMessageSheets = remember(actions.id, selection) { ChatMessageSheets(actions.id, selection) }
    var showEmojis by remember { mutableStateOf(false) }
    // Reset whenever the message or its text changes
    var selectText by remember(actions.id, actions.text) { mutableStateOf(false) }

    val groups = actions.groups(
        {
            val clipboard = context.getSystemService(ClipboardManager::class.java)
            // If no clipboard service is returned, the copy is skipped.
            clipboard?.setPrimaryClip(ClipData.newPlainText("Message", actions.text))
        },
        { selectText = true },
        { ChatClipboard.copy(context, actions.link) },
        { sheets.reactions = "" },
        { sheets.details = true },
    )
    // Read during composition so the long-click handler below is removed while selecting.
    val selecting = sheets.selecting

    // A text change during selection ends it.
    LaunchedEffect(actions.text) {
        if (sheets.selecting) {
            selection.end()
        }
    }
    // Registers this message with the selection while composed, and re-registers when the id or
    // selection changes.
    DisposableEffect(actions.id, selection) {
        // A message that leaves while selected ends the selection with it.
        onDispose { if (selection.id == actions.id) selection.end() }
    }

    // Close sheets whose data disappeared from the message
    val reactionsGone = sheets.reactions != null && actions.reactions.isEmpty()
    val detailsGone = sheets.details && actions.details == null
    LaunchedEffect(reactionsGone, detailsGone) {
        if (reactionsGone) {
            sheets.reactions = null
        }
        if (detailsGone) {
            sheets.details = false
        }
    }

    val viewConfiguration = LocalViewConfiguration.current
    val heldConfiguration = remember(viewConfiguration) { HeldViewConfiguration(viewConfiguration) }
    CompositionLocalProvider(
        LocalViewConfiguration provides heldConfiguration,
        LocalChatMessageSheets provides sheets,
    ) {
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .onGloballyPositioned {
                    // Bounds are reported only while selecting.
                    if (sheets.selecting) {
                        selection.bounds = it.boundsInWindow()
                    }
                }
                .combinedClickable(
                    onLongClickLabel = "Message actions",
                    onLongClick = if (selecting) null else ({ sheets.actions = true }),
                    onClick = { selection.end() },
                )
                .semantics {
                    // Filtered by label, so renaming the "Select text" item would let it through.
                    val itemActions = groups.flatten()
                        .filter { it.words != "Select text" }
                        .map { item ->
                            CustomAccessibilityAction(item.words) {
                                item.act()
                                true
                            }
                        }
                    val react = actions.react
                    val reactionActions = if (react != null) {
                        // One action per quick reaction, only when reacting is possible.
                        ThreadReaction.quick.map { emoji ->
                            CustomAccessibilityAction(ThreadReaction.action(emoji, actions.selectedReaction)) {
                                react(emoji)
                                true
                            }
                        }
                    } else {
                        emptyList()
                    }
                    customActions = itemActions + reactionActions
                }
        ) {
            content()
        }
    }

    if (sheets.actions) {
        ChatActionsSheet(
            actions,
            groups,
            selectText,
            {
                // Closing the sheet also clears the text-selection mode.
                sheets.actions = false
                selectText = false
            },
            { showEmojis = true },
        )
    }
    if (showEmojis) {
        ChatEmojiBrowser(actions) { showEmojis = false }
    }

    // Also checked here because the closing effect runs after composition, so an empty list is
    // never shown for a frame.
    val reactions = sheets.reactions?.takeIf { actions.reactions.isNotEmpty() }
    if (reactions != null) {
        ChatWhoReacted(
            actions.reactions,
            reactions,
            actions.viewer,
            actions.selectedReaction,
            actions.react,
        ) { sheets.reactions = null }
    }
    if (sheets.details) {
        val details = actions.details
        // Same guard as above for details that disappeared before the effect closed the sheet.
        if (details != null) {
            details { sheets.details = false }
        }
    }
}

/**
 * The platform's view configuration, held for the message while its actions are composed: the
 * long press that opens the actions sheet uses the platform's own timeout.
 */
private class HeldViewConfiguration(
    base: androidx.compose.ui.platform.ViewConfiguration,
) : androidx.compose.ui.platform.ViewConfiguration by base
