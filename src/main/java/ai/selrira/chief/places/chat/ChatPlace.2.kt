package ai.selrira.chief.places.chat

import ai.selrira.chief.client.places.DirectoryAgent
import ai.selrira.chief.client.places.MessageAccess
import ai.selrira.chief.contract.ContractKind
import ai.selrira.chief.contract.check
import ai.selrira.chief.theme.ButtonKind
import ai.selrira.chief.theme.Chief
import ai.selrira.chief.theme.ChiefButton
import ai.selrira.chief.theme.ChiefIcon
import ai.selrira.chief.theme.ChiefIconView
import ai.selrira.chief.theme.ChiefText
import ai.selrira.chief.theme.ChiefType
import ai.selrira.chief.theme.Tokens
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/** Access words of a message, with the notice line and its clock time when there is one. */
@Composable
fun ChatMessageAccess(access: MessageAccess) {
  val colors = Chief.colors
  Column(
        verticalArrangement = Arrangement.spacedBy(2.dp),
        horizontalAlignment = Alignment.Start,
  ) {
    Row(
          horizontalArrangement = Arrangement.spacedBy(Tokens.Space.s1),
          verticalAlignment = Alignment.CenterVertically,
    ) {
      ChiefIconView(
        icon = ChiefIcon.LOCK,
        tint = colors.textSecondary,
        size = 12.dp,
      )
      ChiefText(
        text = access.words,
        style = ChiefType.small,
        color = colors.textSecondary,
      )
    }
    // The notice line appears only when notifiedWords is set. notifiedAt alone shows nothing.
    access.notifiedWords?.let { words ->
      ChiefText(
        text = listOfNotNull(words, access.notifiedAt?.let(ChatTimes::clock)).joinToString(" "),
        style = ChiefType.small,
        color = colors.textMuted,
      )
    }
  }
}

/** Banner for a paused agent, explaining the pause, with its two actions. */
@Composable
fun ChatPausedAgentBanner(
  agent: DirectoryAgent,
  unpausing: Boolean,
  onUnpause: () -> Unit,
  onOpenProfile: () -> Unit,
) {
  val colors = Chief.colors
  // With owedWork 1 this is " and runs 1 waiting request", and with 3 it ends in "requests". When
  // owedWork is zero or below, it is empty.
  val work =
    if (agent.owedWork > 0) {
      " and runs " + agent.owedWork + " waiting " + if (agent.owedWork == 1) "request" else "requests"
    } else {
      ""
    }
  // Branch order matters: legacyPauseReady wins over statusWhy, and a blank statusWhy falls
  // through to the default. With owedWork 2, the default reads "Messages wait until you unpause it
  // (2 waiting)."
  val why =
    when {
      agent.legacyPauseReady -> "Chief checked access. Unpausing turns ${agent.handle} back on$work."
      !agent.statusWhy.isNullOrBlank() -> "${agent.statusWhy} · Unpausing turns it back on$work."
      else -> "Messages wait until you unpause it" +
        (if (agent.owedWork > 0) " (${agent.owedWork} waiting)" else "") +
        "."
    }
  // Every branch of why ends in fixed text, so this check holds for any agent. remember keeps one
  // message lambda across recompositions.
  check(ContractKind.POSTCONDITION, why.isNotEmpty(), remember { { "Paused agent banner needs an explanation" } })
  val shape = RoundedCornerShape(Tokens.Radius.md)
  // The first padding is the gap outside the card. Background and border come before the second
  // padding, so that padding sits inside the border.
  Column(
        modifier =
          Modifier.fillMaxWidth()
            .padding(horizontal = Tokens.Space.s3, vertical = Tokens.Space.s1)
            .background(colors.surface, shape)
            .border(Tokens.Border.hairline, colors.line, shape)
            .padding(horizontal = Tokens.Space.s3, vertical = Tokens.Space.s2),
        verticalArrangement = Arrangement.spacedBy(Tokens.Space.s2),
        horizontalAlignment = Alignment.Start,
  ) {
    Row(
          modifier = Modifier.fillMaxWidth(),
          horizontalArrangement = Arrangement.spacedBy(Tokens.Space.s2),
          verticalAlignment = Alignment.CenterVertically,
    ) {
      ChiefIconView(
        icon = ChiefIcon.PAUSE,
        tint = colors.accent,
        size = Tokens.Size.iconSmall,
      )
      // weight(1f) gives the text column all the width left after the icon.
      Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(2.dp),
            horizontalAlignment = Alignment.Start,
      ) {
        ChiefText(
          text = "${agent.handle} is paused",
          style = ChiefType.uiStrong,
          color = colors.text,
        )
        ChiefText(
          text = why,
          style = ChiefType.small,
          color = colors.textSecondary,
        )
      }
    }
    Row(
          horizontalArrangement = Arrangement.spacedBy(Tokens.Space.s2),
          verticalAlignment = Alignment.CenterVertically,
    ) {
      // Disabled while unpausing is true, so onUnpause cannot fire again until the flag clears.
      ChiefButton(
        onUnpause,
        ButtonKind.PRIMARY,
        true,
        enabled = !unpausing,
      ) {
        ChiefText(
          text = "Unpause",
          style = ChiefType.uiStrong,
          color = Chief.colors.text,
        )
      }
      ChiefButton(
        onOpenProfile,
        ButtonKind.QUIET,
        true,
      ) {
        ChiefText(
          text = "Open profile",
          style = ChiefType.uiStrong,
          color = Chief.colors.text,
        )
      }
    }
  }
}
