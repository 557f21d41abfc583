package ai.selrira.chief.places.chat

import ai.selrira.chief.client.ChiefError
import ai.selrira.chief.client.places.ConversationNotificationMode
import ai.selrira.chief.client.places.NotificationMode
import ai.selrira.chief.contract.Boundary
import ai.selrira.chief.contract.pre
import ai.selrira.chief.guard.LaunchedEffect
import ai.selrira.chief.guard.ModalBottomSheet
import ai.selrira.chief.guard.clickable
import ai.selrira.chief.guard.semantics
import ai.selrira.chief.theme.ButtonKind
import ai.selrira.chief.theme.Chief
import ai.selrira.chief.theme.ChiefButton
import ai.selrira.chief.theme.ChiefIcon
import ai.selrira.chief.theme.ChiefIconView
import ai.selrira.chief.theme.ChiefText
import ai.selrira.chief.theme.ChiefType
import ai.selrira.chief.theme.Tokens
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.selected
import kotlinx.coroutines.launch

// Sheet for choosing how notifications are handled in one conversation.
@Composable
fun ConversationNotificationsSheet(chat: ChatModel, conversationId: String, close: () -> Unit) {
    // An empty id is rejected before any state is created or loaded.
    pre(conversationId.isNotEmpty()) { "conversationId must not be empty" }
    val colors = Chief.colors
    // State is keyed on conversationId, so switching conversations drops the old mode, failure and
    // saving flag instead of showing them for the new one.
    var mode by remember(conversationId) { mutableStateOf<ConversationNotificationMode?>(null) }
    var failure by remember(conversationId) { mutableStateOf<String?>(null) }
    var saving by remember(conversationId) { mutableStateOf(false) }
    var attempt by remember(conversationId) { mutableStateOf(0) }
    // Keyed on attempt as well as the id, so each "Try again" press reruns the load and a new id
    // reloads from scratch.
    LaunchedEffect(conversationId, attempt) {
        try {
            try {
                mode = chat.conversationMode(conversationId)
                // A successful load clears any warning left by an earlier attempt.
                failure = null
            } catch (e: ChiefError) {
                failure = "The change wasn't saved. Refresh to get the current preference."
            }
        } catch (e: Throwable) {
            // Failures the boundary reports get a generic note before propagating.
            if (Boundary.fails(e)) {
                try {
                    failure = ChiefError.wentWrong().message
                } catch (inner: Throwable) {
                    if (!Boundary.contains(inner)) throw inner
                }
            }
            throw e
        }
    }
    ModalBottomSheet(
        onDismissRequest = close,
        rememberModalBottomSheetState(skipPartiallyExpanded = true),
        containerColor = colors.bg,
    ) {
        Column(
            Modifier.fillMaxWidth()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = Tokens.Space.s6)
                .padding(bottom = Tokens.Space.s6),
            verticalArrangement = Arrangement.spacedBy(Tokens.Space.s4),
        ) {
            ChiefText("Conversation notifications", ChiefType.heading, colors.text, Modifier.semantics { heading() })
            val loaded = mode
            if (loaded != null) {
                Column {
                    ChiefText(
                        "Notify me in this conversation",
                        ChiefType.ui,
                        colors.textSecondary,
                        Modifier.padding(bottom = Tokens.Space.s2),
                    )
                    listOf(
                        NotificationMode.DEFAULT to "Use account preference",
                        NotificationMode.MENTIONS to "Mentions and replies to me",
                        NotificationMode.MUTE to "Mute",
                    ).forEach { (candidate, label) ->
                        val selected = loaded.mode == candidate
                        Row(
                            Modifier
                                .fillMaxWidth()
                                .heightIn(min = TOUCH)
                                .clickable(
                                    enabled = !saving,
                                    role = Role.RadioButton,
                                    onClick = {
                                        if (!selected) {
                                            // All rows stay disabled until the saver resets saving
                                            // through its callback, so only one save runs at a
                                            // time.
                                            saving = true
                                            // Launched in chat.scope rather than this
                                            // composition's effect scope; results come back only
                                            // through the three setters.
                                            chat.scope.launch {
                                                saveConversationNotificationMode(
                                                    chat,
                                                    loaded,
                                                    candidate,
                                                    { mode = it },
                                                    { failure = it },
                                                    { saving = it },
                                                )
                                            }
                                        }
                                    },
                                )
                                .semantics { this.selected = selected },
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            ChiefText(label, ChiefType.ui, colors.text, Modifier.weight(1f))
                            if (selected) {
                                ChiefIconView(ChiefIcon.CHECK, colors.accent, Tokens.Size.icon)
                            }
                        }
                    }
                }
                ChiefText(
                    "Muting keeps unread messages in Chief and excludes this " +
                        "conversation from the app badge. It does not change anyone’s agent settings.",
                    ChiefType.small,
                    colors.textSecondary,
                )
            } else if (failure == null) {
                ChatProgress("Loading notification settings…")
            }
            failure?.let { ChatNote(it, NoteTone.WARN) }
            Row(verticalAlignment = Alignment.CenterVertically) {
                ChiefButton({ attempt += 1 }, ButtonKind.QUIET, true) {
                    ChiefText("Try again", ChiefType.ui, Chief.colors.text)
                }
                // Takes the spare width so "Try again" sits at the start and "Done" at the end.
                Box(Modifier.weight(1f))
                ChiefButton(close, ButtonKind.PRIMARY, true) {
                    ChiefText("Done", ChiefType.ui, Chief.colors.text)
                }
            }
        }
    }
}
