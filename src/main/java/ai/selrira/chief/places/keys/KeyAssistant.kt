/*
 * Renders the key assistant's page from the shared KeysModel: a way back, the run log drawn by
 * BuilderLog, any failure note and an answer box. BuilderLog calls AssistantEnd for each worked
 * run. AssistantEnd parses that run's answer into a KeyAssistantStep and shows what is new in it
 * and what it needs next. Every action either calls the model directly or launches a model call on
 * the given scope. Only the latest run gets Go on, Open the page or Done; older runs show just
 * their text.
 */
package ai.selrira.chief.places.keys

import ai.selrira.chief.client.ChatJson
import ai.selrira.chief.client.get
import ai.selrira.chief.client.places.KeyAssistantStep
import ai.selrira.chief.client.places.RunStatus
import ai.selrira.chief.guard.semantics
import ai.selrira.chief.places.caps.BuilderComposer
import ai.selrira.chief.places.caps.BuilderEntry
import ai.selrira.chief.places.caps.BuilderLog
import ai.selrira.chief.places.caps.CapsNote
import ai.selrira.chief.places.caps.NoteTone
import ai.selrira.chief.places.caps.WriterNotes
import ai.selrira.chief.theme.ButtonKind
import ai.selrira.chief.theme.Chief
import ai.selrira.chief.theme.ChiefButton
import ai.selrira.chief.theme.ChiefText
import ai.selrira.chief.theme.ChiefType
import ai.selrira.chief.theme.Tokens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.heading

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/// The assistant's page: a way back to Connections, the assistant's log, and
/// an answer box while it waits on a question.
@Composable
fun KeyAssistantPage(model: KeysModel, browser: KeysBrowser, scope: CoroutineScope) {
    val c = Chief.colors
    val chat = model.assistantChat
    Column(
        Modifier.fillMaxSize().statusBarsPadding().verticalScroll(rememberScrollState()).imePadding()
            .padding(start = Tokens.Space.s4, top = Tokens.Space.s2, end = Tokens.Space.s4, bottom = Tokens.Space.s6),
        verticalArrangement = Arrangement.spacedBy(Tokens.Space.s5),
    ) {
        ChiefButton(
            onClick = { model.closeAssistant() },
            kind = ButtonKind.QUIET,
            enabled = true,
            modifier = Modifier.semantics { contentDescription = "Back to Connections" },
        ) {
            ChiefText("Back", ChiefType.small, color = Chief.colors.textSecondary)
        }
        ChiefText("Connect with the assistant", ChiefType.heading.at(20f), color = c.text,
            modifier = Modifier.semantics { heading() })
        // The hint shows only before the first entry and while nothing is being sent, so it
        // disappears as soon as the first request starts.
        if (chat.entries.isEmpty() && !chat.sending) {
            ChiefText("Say what to connect in Add a connection, and the assistant finds how it connects.",
                ChiefType.small, color = c.textSecondary)
        }
        // Stop and pick-up are launched on scope, so the click handler returns at once. The end
        // lambda draws the close of each worked run and passes whether it is the last one.
        BuilderLog(
            chat = chat,
            stop = { scope.launch { model.stopAssistant() } },
            pickUp = { scope.launch { model.pickUpAssistant() } },
            end = { run, isLast -> AssistantEnd(run, isLast, chat.entries, model, browser, scope) },
        )
        // A failure adds a danger note under the log and leaves the log itself in place.
        chat.failure?.let { CapsNote(NoteTone.DANGER, it.message) }
        // The answer box shows only while the assistant waits on a question.
        if (!chat.running &&
            model.assistantStep?.pending is KeyAssistantStep.Pending.Question
        ) {
            // The box is also hidden while a run is going, so a reply can only be sent between
            // runs. Each reply is launched on scope through replyToAssistant.
            BuilderComposer(chat, "Your answer", "Answer") { reply ->
                scope.launch { model.replyToAssistant(reply) }
            }
        }
        ChiefText("Secrets go into a secure field on Chief's page; the assistant never sees them.",
            ChiefType.small, color = c.textMuted)
    }
}

// The end of one assistant run: what it said, and what it asks of you next.
@Composable
fun AssistantEnd(
    run: BuilderEntry.Worked,
    isLast: Boolean,
    entries: List<BuilderEntry>,
    model: KeysModel,
    browser: KeysBrowser,
    scope: CoroutineScope,
) {
    val c = Chief.colors
    // A null here, from a missing answer or from KeyAssistantStep.of, takes the error path below.
    val step = run.answer?.let(KeyAssistantStep::of)
    if (step == null) {
        // No step in the answer: show its error message, or why the run ended.
        val err = run.answer?.let { ChatJson.text(it.get("error").get("message")) }
        // Picks the first that applies: the answer's error message, then "Stopped." for a stopped
        // run, then a general line.
        ChiefText(
            err ?: if (run.status == RunStatus.STOPPED) "Stopped." else "The assistant couldn't finish this.",
            ChiefType.voice, color = c.text,
        )
        return
    }
    // The notes the assistant left in its answer.
    run.answer?.let { WriterNotes(it) }
    // What it said this turn: the lines past those the previous run already
    // said, at most the last four.
    val earlier = entries.subList(0, entries.indexOf(run))
        .filterIsInstance<BuilderEntry.Worked>().lastOrNull()?.answer?.let(KeyAssistantStep::of)
        ?.said?.size ?: 0
    step.said.drop(earlier).takeLast(4).forEach { line ->
        ChiefText(line, ChiefType.voice, color = c.text)
    }
    // The pending part picks the follow-up. Null means nothing is pending.
    when (val p = step.pending) {
        is KeyAssistantStep.Pending.Question ->
            ChiefText(p.question, ChiefType.voice, color = c.text)
        is KeyAssistantStep.Pending.Retry -> {
            ChiefText(p.message, ChiefType.small, color = c.textSecondary)
            // Go on shows only on the latest run, so an older retry shows just its message.
            if (isLast) {
                ChiefButton(onClick = { scope.launch { model.goOnWithAssistant() } },
                    kind = ButtonKind.SECONDARY, enabled = true) {
                    ChiefText("Go on", ChiefType.small, color = Chief.colors.text)
                }
            }
        }
        is KeyAssistantStep.Pending.OnPage -> {
            // The assistant's own sentence names the next move.
            ChiefText(p.line, ChiefType.voice, color = c.text)
            // The page opens only from the latest run.
            step.openUrl?.let { url ->
                if (isLast) {
                    // The url comes from the step's openUrl. With none, only the assistant's
                    // sentence shows.
                    ChiefButton(onClick = { browser.open(url, "the assistant") },
                        kind = ButtonKind.PRIMARY, enabled = true) {
                        ChiefText("Open the page", ChiefType.small, color = Chief.colors.text)
                    }
                    ChiefText("The assistant goes on there once you do.", ChiefType.small, color = c.textMuted)
                }
            }
        }
        null -> {
            // With nothing pending, a connected step ends with Done, which closes the assistant as
            // Back does. If it is not connected but said lines, those lines above stand alone.
            if (step.connected) {
                ChiefText("It's connected.", ChiefType.voice, color = c.text)
                if (isLast) {
                    ChiefButton(onClick = { model.closeAssistant() }, kind = ButtonKind.PRIMARY, enabled = true) {
                        ChiefText("Done", ChiefType.small, color = Chief.colors.text)
                    }
                }
            } else if (step.said.isEmpty()) {
                // Nothing said and nothing asked: say so plainly.
                ChiefText("It found no way to connect it.", ChiefType.voice, color = c.text)
            }
        }
    }
}
