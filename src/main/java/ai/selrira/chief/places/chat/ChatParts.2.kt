package ai.selrira.chief.places.chat

import ai.selrira.chief.places.spaces.GuestWords
import ai.selrira.chief.shell.LocalShellAccount
import ai.selrira.chief.theme.AgentMark
import ai.selrira.chief.theme.Chief
import ai.selrira.chief.theme.ChiefType
import ai.selrira.chief.theme.PillTone
import ai.selrira.chief.theme.ChiefText
import ai.selrira.chief.theme.HaloMark
import ai.selrira.chief.theme.StatePill
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import java.time.Instant

// Header of a chat message: the speaker's avatar, name, tag, time, machine and meta,
// with an optional caption below.
@Composable
fun ChatSpeakerHeader(
    speaker: ChatSpeaker,
    instant: Instant?,
    meta: String?,
    showAvatar: Boolean = true,
) {
    val c = Chief.colors
    val name = speakerName(speaker)
    // Unverified guests get a caption; guest agents name whose guest they are.
    val unverified = (speaker as? ChatSpeaker.Other)?.takeIf { it.guest }
    val guestnessLaw = when {
        unverified != null -> "Guest \u00b7 name not verified"
        speaker is ChatSpeaker.Agent && speaker.guestOf != null -> GuestWords.agentMark(speaker.guestOf)
        else -> null
    }
    Column(verticalArrangement = Arrangement.spacedBy(1.dp), horizontalAlignment = Alignment.Start) {
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            // Me shows no avatar. Chief uses the signed-in account's face, or the plain halo mark
            // when there is no account or face.
            if (showAvatar) when (speaker) {
                is ChatSpeaker.Chief ->
                    LocalShellAccount.current?.person?.face?.let { ChatAvatars(it, AgentMark.Halo) }
                        ?: HaloMark(size = 18.dp)
                is ChatSpeaker.Agent -> ChatAvatars(speaker.owner, speaker.mark)
                is ChatSpeaker.Other -> ChatAvatars(speaker.person, null)
                is ChatSpeaker.Me -> {}
            }
            // Weight with fill = false lets this row shrink inside the outer row so the avatar
            // keeps its size, without stretching the row when its content is short.
            Row(
                modifier = Modifier.weight(1f, fill = false),
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // This is the only weighted child, so the tag, time, machine pill and meta are
                // measured first and a long name is the one cut to a single line.
                ChiefText(
                    name,
                    style = ChiefType.uiStrong.at(14f),
                    color = c.text,
                    maxLines = 1,
                    modifier = Modifier
                        .alignByBaseline()
                        .weight(weight = 1f, fill = false),
                )
                // Agents are tagged with their owner unless they are mine; Chief gets a bare tag.
                when (speaker) {
                    is ChatSpeaker.Agent ->
                        ChatAgentTag(
                            if (speaker.mine) null else agentOwnerLabel(speaker.owner.name),
                            Modifier.alignByBaseline(),
                        )
                    is ChatSpeaker.Chief -> ChatAgentTag(null, Modifier.alignByBaseline())
                    else -> {}
                }
                // With no instant the time is left out and the next items move up beside the name.
                if (instant != null) {
                    ChiefText(
                        ChatTimes.clock(instant),
                        style = ChiefType.small.at(12f).tabular(),
                        color = c.textMuted,
                        maxLines = 1,
                        modifier = Modifier.alignByBaseline(),
                    )
                }
                val machine = (speaker as? ChatSpeaker.Chief)?.machine
                    ?: (speaker as? ChatSpeaker.Agent)?.machine
                // A blank machine is hidden, but meta is hidden only when empty, so whitespace
                // meta still takes a slot.
                if (!machine.isNullOrBlank()) {
                    // The Box carries the baseline alignment so the pill lines up with the name
                    // and time.
                    Box(modifier = Modifier.alignByBaseline()) { StatePill(machine, PillTone.PLAIN) }
                }
                if (!meta.isNullOrEmpty()) {
                    ChiefText(
                        meta,
                        style = ChiefType.small.at(12f),
                        color = c.textMuted,
                        maxLines = 1,
                        modifier = Modifier.alignByBaseline(),
                    )
                }
            }
        }
        // Caption below the name row.
        guestnessLaw?.let { caption ->
            ChiefText(
                caption,
                style = ChiefType.small.at(12f),
                color = c.textSecondary,
            )
        }
    }
}
