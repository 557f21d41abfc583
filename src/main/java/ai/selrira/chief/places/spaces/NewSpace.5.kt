package ai.selrira.chief.places.spaces

import ai.selrira.chief.client.places.RunLine
import ai.selrira.chief.client.places.RunTone
import ai.selrira.chief.client.places.SecurityDraft
import ai.selrira.chief.contract.pre
import ai.selrira.chief.places.caps.BuilderLine
import ai.selrira.chief.places.chat.ChatNote
import ai.selrira.chief.places.chat.ChatProgress
import ai.selrira.chief.places.chat.NoteTone
import ai.selrira.chief.theme.Chief
import ai.selrira.chief.theme.ChiefText
import ai.selrira.chief.theme.ChiefType
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * The talk about a space: what was said, the agent's progress, any problem note, the draft
 * itself and the composer for the next reply. Shows nothing unless the talk is about [space].
 */
@Composable
fun ColumnScope.SpaceDraftTalkBody(
    security: SpaceSecurityModel,
    space: String?,
    tellHint: String,
    reply: String? = null,
    note: String? = null,
    showLines: Boolean = false,
    card: @Composable (SecurityDraft) -> Unit,
) {
    pre(tellHint.isNotEmpty()) { "tellHint must not be empty" }
    val c = Chief.colors
    val talk = security.talk ?: return
    // When both the talk's space and space are null they count as a match, so the body is shown.
    if (talk.space != space) return

    // rememberSaveable keeps an unsent reply across configuration changes.
    var text by rememberSaveable { mutableStateOf("") }

    for (said in talk.said) {
        Column(
            Modifier.fillMaxWidth(),
            verticalArrangement = Arrangement.spacedBy(2.dp),
            horizontalAlignment = Alignment.End,
        ) {
            // With no agent name this reads "Your agent asked"; otherwise the name is inserted
            // after a space.
            if (said.byAgent) {
                ChiefText(
                    "Your agent${said.agent?.let { " $it" } ?: ""} asked",
                    ChiefType.small.at(12.5f),
                    c.textSecondary,
                )
            }
            ChiefText(
                said.words,
                ChiefType.body.at(15f),
                c.text,
                modifier = Modifier
                    .widthIn(max = 320.dp)
                    .background(c.bubble, RoundedCornerShape(12.dp))
                    .padding(horizontal = 14.dp, vertical = 10.dp),
            )
        }
    }

    if (talk.working) {
        for (line in talk.lines) {
            BuilderLine(line, live = false)
        }
        ChatProgress("Working…")
    }
    // A retry resends the same reply and note as the first attempt.
    talk.problem?.let { problem ->
        ChatNote(
            problem,
            NoteTone.WARN,
            actionLabel = "Try again",
            onAction = { security.retryTalk(reply, note) },
        )
    }

    // A draft stays hidden while the agent is working; its steps show above the progress row
    // instead.
    talk.draft?.takeIf { !talk.working }?.let { draft ->
        // The steps that built the draft, above the card.
        if (showLines) {
            for (line in draft.lines) {
                BuilderLine(
                    RunLine(line, RunTone.DONE), live = false,
                )
            }
        }
        if (draft.summary.isNotEmpty()) ChiefSays(draft.summary)
        if (draft.choices.isNotEmpty()) {
            FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                for ((id, label) in draft.choices) {
                    // A choice is sent as its id through the same path as typed text. Chips stay
                    // disabled until the draft has an id.
                    ChatChip(
                        label,
                        onClick = { security.changeOnSpace(space, id, reply, note) },
                        enabled = draft.id != null,
                    )
                }
            }
        }
        // sets decides between the caller's card and the couldn't-draft view.
        if (draft.sets) card(draft) else DraftCouldnt(draft)
    }

    // A pending question from Chief turns the composer into an answer.
    val asking = talk.draft?.question != null
    SpaceComposer(
        text,
        { text = it },
        if (asking) "Answer Chief" else "Tell Chief what to change",
        if (asking) "Answer Chief" else "Tell Chief what to change",
        tellHint,
        "Send",
        false,
        !talk.working,
        {
            security.changeOnSpace(space, text, reply, note)
            // Cleared only after the text has been handed to changeOnSpace; clearing first would
            // send an empty string.
            text = ""
        },
    )
}
