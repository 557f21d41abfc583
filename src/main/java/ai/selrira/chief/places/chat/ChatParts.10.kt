package ai.selrira.chief.places.chat

import ai.selrira.chief.contract.pre
import ai.selrira.chief.guard.AlertDialog
import ai.selrira.chief.guard.TextButton
import ai.selrira.chief.theme.AgentFace
import ai.selrira.chief.theme.AgentMark
import ai.selrira.chief.theme.Chief
import ai.selrira.chief.theme.ChiefText
import ai.selrira.chief.theme.ChiefType
import ai.selrira.chief.theme.FacePerson
import ai.selrira.chief.theme.PersonAvatar
import ai.selrira.chief.theme.Tokens
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp
import java.time.Instant

// The size of a speaker's face beside a message.
val CHAT_FACE = 32.dp

// The gap between a speaker's face and their message.
val CHAT_GAP = 10.dp

// Where words under a message start: past the face and its gap.
val CHAT_WORDS_INSET = CHAT_FACE + CHAT_GAP

// A dialog with a message's details: who sent it, when, where it was answered,
// and its receipt when there is one.
@Composable
fun ChatPlainDetailsDialog(
    from: String,
    at: Instant?,
    machine: String?,
    close: () -> Unit,
    receipt: String? = null,
) {
    // The sender must not be blank; this is checked before the dialog is built, so every dialog
    // has a "From" line with a name.
    pre(from.isNotBlank()) { "who said it" }
    val colors = Chief.colors
    // Tapping outside the dialog and pressing Done both call close, so the two ways out behave the
    // same.
    AlertDialog(
        onDismissRequest = close,
        confirmButton = { TextButton(onClick = close) { ChiefText("Done", style = ChiefType.body, color = colors.text) } },
        title = { ChiefText("Message details", style = ChiefType.subheading, color = colors.text) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(Tokens.Space.S2)) {
                ChiefText("From: $from", style = ChiefType.small, color = colors.text)
                // A missing time or machine drops its line rather than showing a placeholder, so
                // the dialog may hold only the sender.
                if (at != null) {
                    ChiefText("Sent: ${ChatJsonWords.full(at)}", style = ChiefType.small, color = colors.text)
                }
                if (machine != null) {
                    ChiefText("Answered on $machine", style = ChiefType.small, color = colors.text)
                }
                // The receipt, shown only when it has text.
                receipt?.takeIf(String::isNotBlank)?.let { chain ->
                    ChiefText(chain, style = ChiefType.small, color = colors.textSecondary)
                }
            }
        },
        containerColor = colors.surface,
    )
}

// The face shown beside a message: your avatar, the Chief's halo, an agent's
// mark, or another person's avatar.
@Composable
fun ChatSpeakerFace(speaker: ChatSpeaker, me: FacePerson) {
    // The Chief's halo is drawn with your own face details as its owner, as an agent's is with its
    // owner. Only your avatar gets an address; another person's avatar is drawn without one.
    when (speaker) {
        is ChatSpeaker.Me -> PersonAvatar(
            name = me.name,
            picture = me.picture,
            isYou = true,
            size = CHAT_FACE,
            address = me.address,
        )

        is ChatSpeaker.Chief -> AgentFace(AgentMark.Halo, me, CHAT_FACE, Chief.colors.bg)

        is ChatSpeaker.Agent -> AgentFace(speaker.mark, speaker.owner, CHAT_FACE, Chief.colors.bg)

        is ChatSpeaker.Other -> PersonAvatar(
            name = speaker.person.name,
            picture = speaker.person.picture,
            isYou = false,
            size = CHAT_FACE,
        )
    }
}

// The display name for a message's speaker.
fun speakerName(speaker: ChatSpeaker): String =
    when (speaker) {
        is ChatSpeaker.Me -> "You"
        is ChatSpeaker.Chief -> "Your Chief"
        is ChatSpeaker.Agent -> speaker.label
        is ChatSpeaker.Other -> speaker.name
    }
