package ai.selrira.chief.places.waiting

import ai.selrira.chief.client.ChiefApi
import ai.selrira.chief.client.ChiefError
import ai.selrira.chief.client.places.Card
import ai.selrira.chief.contract.Boundary
import ai.selrira.chief.guard.LaunchedEffect
import ai.selrira.chief.places.PlaceRead
import ai.selrira.chief.places.placeAttempt
import ai.selrira.chief.places.chat.ChatCardView
import ai.selrira.chief.places.chat.ChatModel
import ai.selrira.chief.places.chat.ChatNote
import ai.selrira.chief.places.chat.ChatProgress
import ai.selrira.chief.places.chat.NoteTone
import ai.selrira.chief.shell.Door
import ai.selrira.chief.shell.LocalShellAccount
import ai.selrira.chief.theme.ButtonKind
import ai.selrira.chief.theme.Chief
import ai.selrira.chief.theme.ChiefButton
import ai.selrira.chief.theme.ChiefText
import ai.selrira.chief.theme.ChiefType
import ai.selrira.chief.theme.DetailTopBar
import ai.selrira.chief.theme.EmptyAction
import ai.selrira.chief.theme.FacePerson
import ai.selrira.chief.theme.HeldAllows
import ai.selrira.chief.theme.ManageColumn
import ai.selrira.chief.theme.ManageEmptyLine
import ai.selrira.chief.theme.Tokens.Space

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import kotlinx.coroutines.isActive
import java.util.concurrent.CancellationException

@Composable
internal fun DraftReviewPage(
    api: ChiefApi,
    model: ChatModel,
    queue: DraftQueue,
    onBack: () -> Unit,
) {
    val c = Chief.colors
    // Which queued card this page is on.
    var index by remember(queue) { mutableIntStateOf(0) }
    // Null once index passes the last id, or when the queue is empty. That shows the empty line
    // instead of a card.
    val cardId = queue.cardIds.getOrNull(index)

    // Keyed on index, so moving to another card resets attempt to 0 and read to null.
    var attempt by remember(queue, index) { mutableIntStateOf(0) }
    var read by remember(queue, index) { mutableStateOf<PlaceRead<Card>?>(null) }
    // Bumping attempt restarts this effect and reads the same card again.
    LaunchedEffect(api, cardId, attempt) {
        if (cardId == null) return@LaunchedEffect
        val context = kotlin.coroutines.coroutineContext
        try {
            try {
                read = placeAttempt { loadDraftCard(api, cardId) }
            } catch (e: Throwable) {
                // A failure the boundary owns still shows as a failed read before it goes on.
                if (Boundary.fails(e)) {
                    try {
                        if (context.isActive) read = PlaceRead.Failed(ChiefError.wentWrong())
                    } catch (t: Throwable) {
                        // A write failure the boundary contains is dropped, so the original
                        // exception still reaches the rethrow below.
                        if (!Boundary.contains(t)) throw t
                    }
                }
                throw e
            }
        } catch (e: CancellationException) {
            if (context.isActive) {
                try {
                    read = PlaceRead.Failed(ChiefError.wentWrong())
                } catch (t: Throwable) {
                    if (!Boundary.contains(t)) throw t
                }
            }
            throw e
        }
    }

    val got = (read as? PlaceRead.Got<Card?>)?.got
    val held = got != null && HeldAllows.entry(got.id) != null
    // A draft is done once it no longer waits or has been answered.
    val done = got != null && (!got.waiting || model.answered[got.id] != null)
    // Sticky for the current card: once held or done it stays true until index moves. It makes the
    // next button primary.
    var settled by remember(queue, index) { mutableStateOf(false) }
    var rotating by remember(queue, index) { mutableStateOf(false) }
    // Runs whenever held or done flips. Rotating records that a hold was seen, so the card is read
    // once more after the hold clears.
    LaunchedEffect(held, done) {
        if (held || done) settled = true
        if (held) {
            rotating = true
        } else if (rotating) {
            rotating = false
            attempt++ // The hold has cleared: read the card again.
        }
    }

    val account = LocalShellAccount.current
    val you = account?.person?.face ?: FacePerson("You", null, true)

    Column(
        modifier = Modifier.fillMaxSize().background(c.bg).statusBarsPadding(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        DetailTopBar(
            backTitle = Door.WAITING.title,
            title = "Review drafts",
            menu = emptyList(),
            back = onBack,
        )
        Column(
            modifier =
                Modifier
                    .fillMaxWidth()
                    .weight(1f, fill = false)
                    .verticalScroll(rememberScrollState())
                    .padding(start = Space.s4, top = Space.s2, end = Space.s4, bottom = Space.s8),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            ManageColumn {
                if (cardId == null) {
                    ManageEmptyLine(
                        words = "That's all of them",
                        action = EmptyAction("Back to Waiting", ButtonKind.PRIMARY, null, onBack),
                    )
                } else {
                    ChiefText(
                        text = WaitingWords.position(index + 1, queue.cardIds.size),
                        style = ChiefType.small,
                        color = c.textSecondary,
                    )
                    when (val r = read) {
                        null -> ChatProgress("Reading the draft…")
                        is PlaceRead.Failed -> ChatNote(r.error.message, NoteTone.WARN, "Try again", {
                            // Clearing read shows the progress line while the retry loads.
                            read = null
                            attempt++
                        })
                        is PlaceRead.Got<*> -> ChatCardView(r.got as Card, model, you)
                    }
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(Space.s2),
                        verticalAlignment = Alignment.Top,
                    ) {
                        ChiefButton(
                            { index++ },
                            if (settled) ButtonKind.PRIMARY else ButtonKind.SECONDARY,
                            true,
                            content = {
                                DraftReviewButtonLabel(settled = settled)
                            },
                        )
                    }
                }
            }
        }
    }
}
