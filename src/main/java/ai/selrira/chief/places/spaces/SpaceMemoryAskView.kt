package ai.selrira.chief.places.spaces

import ai.selrira.chief.client.ChiefError
import ai.selrira.chief.client.places.MemoryScope
import ai.selrira.chief.client.places.SpaceMemoryAsk
import ai.selrira.chief.contract.ContractKind
import ai.selrira.chief.contract.check
import ai.selrira.chief.contract.failed
import ai.selrira.chief.contract.pre
import ai.selrira.chief.guard.BackHandler
import ai.selrira.chief.guard.LaunchedEffect
import ai.selrira.chief.guard.clickable
import ai.selrira.chief.guard.semantics
import ai.selrira.chief.places.chat.ChatNote
import ai.selrira.chief.places.chat.ChatProgress
import ai.selrira.chief.places.chat.NoteTone
import ai.selrira.chief.theme.ButtonKind
import ai.selrira.chief.theme.Chief
import ai.selrira.chief.theme.ChiefIcon
import ai.selrira.chief.theme.ChiefIconView
import ai.selrira.chief.theme.ChiefText
import ai.selrira.chief.theme.ChiefButton
import ai.selrira.chief.theme.ChiefType
import ai.selrira.chief.theme.HeldAllows
import ai.selrira.chief.theme.AllowedLine
import ai.selrira.chief.theme.Tokens

import android.content.ActivityNotFoundException

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.unit.dp

import kotlin.coroutines.cancellation.CancellationException

import kotlinx.coroutines.launch

/**
 * A memory ask from one of the user's agents: what it would add to the user's own memory cap
 * in a space, read fresh on entry, with Allow and Decline while it still waits.
 */
@Composable
fun SpaceMemoryAskView(model: SpacesModel, ref: SpaceAskRef) {
    val colors = Chief.colors
    val space = Tokens.Space
    // Reruns when the ref or the connection changes, and loads only while no ask is held, so a
    // held ask is not reloaded on reconnect.
    LaunchedEffect(ref, model.connected) {
        if (model.connected && model.ask == null) model.loadAsk()
    }
    BackHandler { model.closeAsk() }

    Column(
        Modifier
            .fillMaxSize()
            .background(colors.bg)
            .statusBarsPadding(),
    ) {
        Row(
            Modifier
                .fillMaxWidth()
                .padding(start = space.s1, end = space.s4, top = space.s2, bottom = space.s3),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(space.s3),
        ) {
            Box(
                Modifier
                    .size(Tokens.Size.target)
                    .clickable(role = Role.Button, onClick = { model.closeAsk() })
                    .semantics { contentDescription = "Back" },
                contentAlignment = Alignment.Center,
            ) {
                ChiefIconView(ChiefIcon.BACK, tint = colors.textSecondary)
            }
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                ChiefText(
                    text = "AN AGENT OF YOURS ASKS",
                    style = ChiefType.label,
                    color = colors.textMuted,
                    maxLines = 1,
                )
                // Until the ask arrives, the title falls back to the model's name for the ref's
                // space.
                ChiefText(
                    text = "Your memory in ${model.ask?.spaceName ?: model.name(ref.space)}",
                    style = ChiefType.heading.at(22f),
                    color = colors.text,
                    modifier = Modifier.semantics { heading() },
                    maxLines = 2,
                )
            }
        }
        Box(Modifier
            .fillMaxWidth()
            .height(Tokens.Border.hairline)
            .background(colors.line))

        Column(
            Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(start = space.s4, top = space.s5, end = space.s4, bottom = space.s7),
            verticalArrangement = Arrangement.spacedBy(space.s4),
        ) {
            model.notice?.let {
                ChatNote(it, action = "Done", onAction = { model.notice = null })
            }
            val a = model.ask
            // The order matters: a held ask is shown even if the last load failed, and the failure
            // note appears only when there is no ask to show.
            when {
                a != null -> AskCard(model, a)
                // The failure's words are read through a cast, since the state is taken from the
                // model again here.
                model.askState is SpacesModel.LoadState.Failed ->
                    ChatNote(
                        words = "This ask can't be read. " + (model.askState as SpacesModel.LoadState.Failed).words,
                        tone = NoteTone.WARN,
                        action = "Try again",
                        onAction = { model.scope.launch { model.loadAsk() } },
                    )
                else -> ChatProgress("Reading the ask…")
            }
        }
    }
}

/** The ask body: what widens, what that is the cap of — verbs Allow and Decline. */
@Composable
fun AskCard(model: SpacesModel, ask: SpaceMemoryAsk) {
    val colors = Chief.colors
    val uriHandler = LocalUriHandler.current
    if (ask.requiresWebReview) {
        // Such an ask is decided only in Chief's complete review, opened through a page handoff.
        SpaceCardTitle("Review the complete sharing choice", null)
        ChiefText(
            text = "This request includes project context and publication choices. Open the complete review in Chief before allowing it.",
            style = ChiefType.body,
            color = colors.text,
        )
        ChiefButton({
            model.scope.launch {
                // ChiefError carries its own message for the notice; the other catches put fixed
                // words there instead.
                try { uriHandler.openUri(model.pageHandoff("/spaces/${ask.spaceId}/memory/${ask.id}")) }
                catch (e: ChiefError) { model.notice = e.message }
                catch (_: ActivityNotFoundException) { model.notice = "No browser is available to open the complete review." }
                catch (_: IllegalArgumentException) { model.notice = "Chief’s review link could not be opened." }
                catch (e: CancellationException) { throw e }
                catch (e: Throwable) { failed(e) }
            }
        }, ButtonKind.PRIMARY, true) {
            ChiefText("Review in Chief", ChiefType.label, colors.text)
        }
        // An ask needing web review never reaches the Allow and Decline buttons below.
        return
    }
    val detail = model.details[ask.spaceId]
    // Prefers the loaded detail's conversation and falls back to the space's row; null if neither
    // is known.
    val conversation = detail?.conversationId ?: model.row(ask.spaceId)?.conversationId
    // Any ask that is not waiting reads as decided, including one that lapsed.
    val state = when {
        ask.waiting -> "Needs you"
        else -> "Decided"
    }
    SpaceCardFrame(state, ask.agentName, ask.askedAt, ask.waiting) {
        SpaceCardTitle("Bring more of your memory into “${ask.spaceName}”", null)
        ChiefText(
            text = "${ask.agentName} asks to widen your own memory cap for this space. " +
                "Everyone in the space, and its guests, would recall from what it adds. " +
                "Nothing of yours outside it changes.",
            style = ChiefType.small,
            color = colors.textSecondary,
        )

        SpaceSectionLabel("What it would add")
        // The three lists share the conversation and space name, so the space's own conversation
        // reads the same way in each.
        ScopeList(ask.adds, conversation, ask.spaceName)

        SpaceSectionLabel("What your memory cap for the space would reach, all of it")
        ScopeList(ask.scope, conversation, ask.spaceName)

        SpaceSectionLabel("What it reaches now")
        // A null current scope means the user's memory is not in the space at all, which differs
        // from an empty scope showing "Nothing."
        ask.current?.let { ScopeList(it, conversation, ask.spaceName) }
            ?: ChiefText("Your memory is not in this space now.", style = ChiefType.small, color = colors.textMuted)

        // Null while the ask is neither allowed, declined nor lapsed, so nothing is shown then.
        standing(ask)?.let { ChiefText(it, style = ChiefType.small, color = colors.text) }

        // A held allow stays undoable in line until it takes effect.
        val held = HeldAllows.entry(ask.id)
        // A held allow is checked first, so its undo line replaces the buttons; an ask that is not
        // waiting shows neither.
        when {
            ask.waiting && held != null ->
                AllowedLine(held.effectiveAtMs, { HeldAllows.undo(ask.id) })
            ask.waiting ->
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(Tokens.Space.s2)) {
                    // Both buttons are disabled while the model is acting, so a second decision is
                    // not sent while one is running.
                    ChiefButton(onClick = { model.scope.launch { model.decideAsk(true) } }, kind = ButtonKind.PRIMARY, enabled = !model.acting) { ChiefText("Allow", ChiefType.label, colors.text) }
                    ChiefButton(onClick = { model.scope.launch { model.decideAsk(false) } }, kind = ButtonKind.SECONDARY, enabled = !model.acting) { ChiefText("Decline", ChiefType.label, colors.text) }
                }
        }
    }
}

/** A scope list: each item's kind, then its words; "Nothing." when it is empty. */
@Composable
fun ScopeList(scope: MemoryScope, conversation: String?, spaceName: String) {
    val colors = Chief.colors
    val space = Tokens.Space
    if (scope.items.isEmpty()) {
        ChiefText("Nothing.", style = ChiefType.small, color = colors.textMuted)
        return
    }
    Column(verticalArrangement = Arrangement.spacedBy(space.s1)) {
        scope.items.forEach { (kind, words) ->
            Row(verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.spacedBy(space.s2)) {
                ChiefText(kind, style = ChiefType.small, color = colors.textMuted)
                ChiefText(
                    text = itemWords(kind, words, conversation, spaceName),
                    style = if (kind == "Conversations" && words == conversation) ChiefType.small
                    else ChiefType.mono.at(13f),
                    color = colors.text,
                    modifier = Modifier.weight(1f),
                )
            }
        }
    }
}

/** The ask's present standing in the user's own register, or null while it still needs them. */
fun standing(ask: SpaceMemoryAsk): String? = when {
    // Status is checked before lapsed, so an allowed or declined ask reports its decision even if
    // it also lapsed.
    ask.status == "allowed" -> "You allowed it: your memory cap for the space reaches this now."
    ask.status == "declined" -> "You declined it: your memory in the space stayed as it was."
    ask.lapsed -> "This ask lapsed: it waited more than a week. Your agent may ask again."
    else -> null
}

/**
 * An item naming the space's own conversation reads as the conversation of the space.
 */
fun itemWords(kind: String, words: String, conversation: String?, spaceName: String): String {
    // Items must carry words; this is what lets the postcondition hold, since either branch below
    // yields non-empty text.
    pre(words.isNotEmpty()) { "an item of a scope" }
    // A null conversation never equals the non-empty words, so without one every item keeps its
    // own words.
    val shown = if (kind == "Conversations" && words == conversation) "the conversation of “$spaceName”" else words
    check(ContractKind.POSTCONDITION, shown.isNotEmpty()) { "words for the item" }
    return shown
}
