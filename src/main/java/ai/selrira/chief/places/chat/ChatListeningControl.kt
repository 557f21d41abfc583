package ai.selrira.chief.places.chat

import ai.selrira.chief.contract.Boundary
import ai.selrira.chief.guard.LaunchedEffect
import ai.selrira.chief.guard.clickable
import ai.selrira.chief.guard.rememberCoroutineScope
import ai.selrira.chief.guard.selectable
import ai.selrira.chief.shell.LocalOpenAgent
import ai.selrira.chief.theme.Chief
import ai.selrira.chief.theme.ChiefSheet
import ai.selrira.chief.theme.ChiefText
import ai.selrira.chief.theme.ChiefType
import ai.selrira.chief.theme.FailedNote
import ai.selrira.chief.theme.HaloMark
import ai.selrira.chief.theme.Tokens
import ai.selrira.chief.theme.UndoHolds
import ai.selrira.chief.theme.UndoSnackbar

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp

import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.launch

/*
 * The listening control of a chat page (Your Chief and its mode here), together with the change
 * sheet, the roster caption, the undo snackbar and the activity line that ride with it.
 */

/** The listening model of the open chat, if the page provides one. */
val LocalChatListening = compositionLocalOf<ChatListeningModel?> { null }

/** Opens the surface answers come from; when absent, the Chief agent is opened instead. */
val LocalAnswersFrom = compositionLocalOf<(() -> Unit)?> { null }

/**
 * The Chief-here change sheet: a retry note when the last read failed, one selectable row per
 * mode, and a link to where answers come from.
 */
@Composable
fun ChatListeningModeSheet(model: ChatListeningModel, done: () -> Unit) {
    val c = Chief.colors
    val scope = rememberCoroutineScope()
    val open = LocalOpenAgent.current
    val answersFrom = LocalAnswersFrom.current
    ChiefSheet(
        title = "Your Chief here",
        subtitle = model.contextWords,
        onDismiss = done,
    ) {
        // The retry runs in this sheet's composition scope, so it is cancelled if the sheet leaves
        // composition.
        model.error?.let { error ->
            FailedNote(
                words = error,
                recovery = "Try again",
                modifier = Modifier.padding(horizontal = Tokens.Space.s4),
            ) { scope.launch { model.read() } }
        }
        ChiefHereWords.CHOICES.forEach { (key, title, words) ->
            val chosen = model.mode == key
            // Rows ignore taps while the model is not available. The chosen row is tinted and
            // marked with a check.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(min = 60.dp)
                    .background(if (chosen) c.accentSoft else c.surface)
                    .selectable(
                        selected = chosen, enabled = model.available,
                        role = Role.RadioButton,
                    ) { model.save(key, done) }
                    .padding(horizontal = Tokens.Space.s5, vertical = 10.dp),
                horizontalArrangement = Arrangement.spacedBy(Tokens.Space.s3),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Column(
                    modifier = Modifier.weight(1f),
                    verticalArrangement = Arrangement.spacedBy(2.dp),
                ) {
                    ChiefText(title, ChiefType.uiStrong, c.text, maxLines = 1)
                    ChiefText(words, ChiefType.small, c.textSecondary, maxLines = 2)
                }
                if (chosen) ChiefText("✓", ChiefType.uiStrong, c.accentText)
            }
        }
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = Tokens.Space.s2)
                .height(Tokens.Border.hairline)
                .background(c.line),
        )
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = Tokens.Size.target)
                .clickable(role = Role.Button) {
                    // The sheet is closed before the answers surface or the Chief agent opens.
                    done()
                    if (answersFrom != null) {
                        answersFrom()
                    } else {
                        open("chief")
                    }
                }
                .padding(horizontal = Tokens.Space.s5),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            ChiefText(
                "Where it answers from",
                ChiefType.ui,
                c.text,
                modifier = Modifier.weight(1f),
                maxLines = 1,
            )
            ChiefText("›", ChiefType.small, c.textSecondary)
        }
    }
}

/**
 * Builds, remembers and keeps reading a chat's listening model: one read when it starts, and a
 * coalesced re-read whenever the chat's changes concern [followsId] within [spaceId]. The change
 * collector is launched UNDISPATCHED so it subscribes before the first read runs.
 */
@Composable
fun rememberChatListening(
    chat: ChatModel,
    threadId: String? = null,
    spaceId: String? = null,
    followsId: String? = threadId,
    placeName: String = "",
    holds: UndoHolds? = null,
    changed: suspend () -> Unit,
): ChatListeningModel {
    val scope = rememberCoroutineScope()
    // The model is built once per key set, so it reads these through state to see the latest
    // callback and followed id without being rebuilt.
    val latestChanged by rememberUpdatedState(changed)
    val latestFollows by rememberUpdatedState(followsId)

    // A change to the api, thread or space builds a new model, and the effect keyed on it restarts
    // the reading. A new holds value or scope does not rebuild the model.
    val model = remember(chat.api, threadId, spaceId) {
        ChatListeningModel(
            api = chat.api, conversationId = threadId, spaceId = spaceId,
            scope = scope, holds = holds, changed = { latestChanged() },
        )
    }
    // This runs after each successful composition, so the place name stays current without being a
    // remember key.
    SideEffect { model.placeName = placeName }

    LaunchedEffect(model) {
        // Bursts of changes collapse into one re-read, skipped while the chat is paused.
        val reads = Coalesced(scope = this, quietMs = 250) { if (!chat.paused) model.read() }
        // The collector runs up to its first suspension before the first read starts, so a change
        // that arrives while that read is in flight still asks for a re-read.
        launch(start = CoroutineStart.UNDISPATCHED) {
            chat.changes.collect { news ->
                try {
                    if (news.participation(latestFollows, spaceId)) reads.ask()
                } catch (e: Throwable) {
                    if (!Boundary.contains(e)) throw e
                }
            }
        }
        // A contained failure of the first read also calls Boundary.workEnded(). The re-reads do
        // not go through this path.
        try {
            model.read()
        } catch (e: Throwable) {
            if (!Boundary.contains(e)) throw e
            Boundary.workEnded()
        }
    }
    return model
}

/**
 * The chat control: a Chief mark, the words that say what Your Chief does here (or the
 * standing failure), and a change action that opens the change sheet.
 */
@Composable
fun ChatChiefRow(model: ChatListeningModel) {
    val c = Chief.colors
    // The change sheet is owned by the row that opens it.
    var open by remember(model) { mutableStateOf(false) }
    // A standing error replaces the mode line until it clears.
    val words = model.error ?: ChiefHereWords.line(model.mode)
    ChatSheetRow(
        label = "Your Chief here",
        onClick = { open = true },
        detail = words,
        leading = {
            Box(
                modifier = Modifier
                    .size(30.dp)
                    .background(c.accentSoft, CircleShape),
                contentAlignment = Alignment.Center,
            ) { HaloMark(size = 16.dp) }
        },
        trailing = {
            ChiefText(
                "${model.modeWords} ›",
                ChiefType.uiStrong.at(14f),
                c.accentText,
                maxLines = 1,
            )
        },
        description = "Your Chief here: ${model.modeWords}. Change",
    )
    if (open) ChatListeningModeSheet(model = model, done = { open = false })
}

/**
 * The listening mode on a roster row: the mode's words and, when it is changeable, a button
 * that opens the change sheet.
 */
@Composable
fun ChatListeningRosterMode(model: ChatListeningModel, agentId: String?, changeable: Boolean) {
    // Keyed on the model, so a new model starts with the sheet closed.
    var open by remember(model) { mutableStateOf(false) }
    ChiefText(
        if (changeable) model.words(agentId.orEmpty(), true) + " \u25be" else model.words(agentId.orEmpty(), false),
        ChiefType.small,
        Chief.colors.textSecondary,
        modifier = if (changeable) {
            Modifier
                .heightIn(min = Tokens.Size.target)
                .clickable(onClickLabel = "Change", role = Role.Button) { open = true }
                .padding(top = 12.dp)
        } else {
            Modifier
        },
        maxLines = 1,
    )
    if (open) ChatListeningModeSheet(model = model, done = { open = false })
}

/** The model's undo snackbar, when the page has a model. */
@Composable
fun ChatListeningUndo(model: ChatListeningModel?) {
    // Without a model, nothing is shown.
    if (model != null) UndoSnackbar(model.holds)
}

/** The model's current activity line, if there is one. */
@Composable
fun ChatListeningActivity(model: ChatListeningModel?) {
    model?.activity?.let {
        ChiefText("Your Chief \u00b7 $it", ChiefType.small, Chief.colors.textSecondary)
    }
}

/**
 * Whether this news may change who listens where: everything may have, a fact of the followed
 * conversation changed, or an entry concerns it or its space.
 */
private fun FeedNews.participation(followsId: String?, spaceId: String?): Boolean = when (this) {
    FeedNews.Everything -> true
    is FeedNews.Facts -> followsId != null && ids.any { it.equals(followsId, ignoreCase = true) }
    is FeedNews.Entries -> entries.any { entry ->
        (followsId != null && entry.conversation.equals(followsId, ignoreCase = true)) ||
            (spaceId != null && entry.space.equals(spaceId, ignoreCase = true))
    }
}
