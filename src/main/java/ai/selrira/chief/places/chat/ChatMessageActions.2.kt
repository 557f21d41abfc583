package ai.selrira.chief.places.chat

import ai.selrira.chief.client.places.ThreadReaction
import ai.selrira.chief.contract.Drawing
import ai.selrira.chief.contract.pre
import ai.selrira.chief.guard.clickable
import ai.selrira.chief.guard.semantics
import ai.selrira.chief.places.LocalPeople
import ai.selrira.chief.places.PeopleMap
import ai.selrira.chief.shell.LocalShellAccount
import ai.selrira.chief.theme.AgentFace
import ai.selrira.chief.theme.AgentMark
import ai.selrira.chief.theme.Chief
import ai.selrira.chief.theme.ChiefText
import ai.selrira.chief.theme.ChiefType
import ai.selrira.chief.theme.FacePerson
import ai.selrira.chief.theme.PersonAvatar
import ai.selrira.chief.theme.Tokens.Space
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.unit.dp
import java.util.Locale



/**
 * Must stay within the 40..48dp range checked in ReactionCell.
 */
val REACTION_CELL = 44.dp

/** One person in the reaction list: face, display name, agent tag and optionally the emoji. */
@Composable
fun WhoRow(reaction: ThreadReaction, viewerId: String?, showEmoji: Boolean) {
    val colors = Chief.colors
    val people: PeopleMap? = LocalPeople.current
    // Only the viewer id is lowercased, with Locale.ROOT so casing does not depend on the device
    // language; reaction.userId is compared as stored.
    val isYou = viewerId != null && reaction.userId == viewerId.lowercase(Locale.ROOT)
    val face = if (isYou) {
        // For the viewer, the signed-in account's own face wins; the built face is only a
        // fallback.
        LocalShellAccount.current?.person?.face ?: FacePerson(reaction.name ?: "You", null, true)
    } else {
        FacePerson(reaction.name ?: "Someone", people?.picture(reaction.userId))
    }
    val label = ChatReactions.name(reaction, viewerId)
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 52.dp)
            .padding(horizontal = Space.S5)
            .semantics(true) {},
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Fixed CHAT_FACE width keeps names aligned across rows; unbounded lets a wider agent face
        // overflow instead of being clipped.
        Box(Modifier.width(CHAT_FACE).wrapContentWidth(Alignment.Start, unbounded = true)) {
            if (reaction.agentId != null) {
                AgentFace(
                    AgentMark.of(reaction.agentName.equals("Chief", ignoreCase = true), reaction.agentId, reaction.agentName),
                    face,
                    CHAT_FACE,
                    colors.surface,
                )
            } else {
                PersonAvatar(face.name, face.picture, isYou, CHAT_FACE, address = face.address)
            }
        }
        Row(
            modifier = Modifier.weight(1f),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // fill = false lets the name take only the width it needs, so the agent tag sits right
            // after it and long names truncate first.
            ChiefText(label, ChiefType.uiStrong.at(14f), colors.text, Modifier.weight(1f, fill = false), maxLines = 1)
            if (reaction.agentId != null) {
                // The viewer's own agent shows no owner name.
                ChatAgentTag(if (isYou) null else agentOwnerLabel(reaction.name))
            }
        }
        if (showEmoji) {
            ChiefText(reaction.emoji, ChiefType.ui.at(18f), colors.text)
        }
    }
}

/** A round, tappable emoji cell in the reaction picker. */
@Composable
fun ReactionCell(emoji: String, label: String, selected: Boolean, onClick: () -> Unit) {
    // The label becomes the content description, so it must not be empty.
    pre(emoji.isNotEmpty() && label.isNotEmpty()) { "reaction cell needs an emoji and a label" }
    val cell = Drawing.pre(REACTION_CELL, 40.dp..48.dp) { "reaction cell must stay within the touch-target range" }
    // RoundedCornerShape(50) is 50 percent of a square cell, which makes it a circle.
    Box(
        modifier = Modifier
            .size(cell)
            .background(
                if (selected) Chief.colors.accentSoft else Chief.colors.surface,
                RoundedCornerShape(50),
            )
            .clickable(role = Role.Button) { onClick() }
            .semantics {
                contentDescription = label
                this.selected = selected
            },
        contentAlignment = Alignment.Center,
    ) {
        ChiefText(emoji, ChiefType.ui.at(22f), Chief.colors.text)
    }
}
