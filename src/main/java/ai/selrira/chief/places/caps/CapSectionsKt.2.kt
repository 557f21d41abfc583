package ai.selrira.chief.places.caps

import ai.selrira.chief.client.places.CapShareLink
import ai.selrira.chief.guard.LaunchedEffect
import ai.selrira.chief.guard.semantics
import ai.selrira.chief.places.spaces.GuestWords
import ai.selrira.chief.theme.ButtonKind
import ai.selrira.chief.theme.ButtonText
import ai.selrira.chief.theme.Chief
import ai.selrira.chief.theme.ChiefButton
import ai.selrira.chief.theme.ChiefIcon
import ai.selrira.chief.theme.ChiefIconView
import ai.selrira.chief.theme.ChiefText
import ai.selrira.chief.theme.ChiefType
import ai.selrira.chief.theme.Eyebrow
import ai.selrira.chief.theme.Tokens
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.LocalContentColor
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.delay

// The share section of a cap: the share link, its copy button, and the people who
// came through it, with their status-dependent actions.

@Composable
public fun CapShareSection(model: CapsModel, item: CapItem, link: CapShareLink, openGuest: (String) -> Unit = {}) {
  val colors = Chief.colors
  val clipboard = LocalClipboardManager.current
  // Local to this composition. It drives the copy button's icon and label, and the effect below
  // resets it.
  var copied by remember { mutableStateOf(false) }

  // The "Copied" state falls back to the copy label after two seconds.
  LaunchedEffect(copied) {
    if (copied) {
      delay(2_000)
      copied = false
    }
  }
  // Every action that goes through the model is disabled while the model is acting or working. The
  // copy button is left out because it only touches the clipboard.
  val busy = model.acting || model.working
  // Rebuilt only when the model or item changes, so every button sends its change for the cap this
  // section currently shows.
  val fire = remember(model, item) {
    { change: CapsModel.ShareChange -> model.changeAccess(item, change) }
  }

  Column(
    verticalArrangement = Arrangement.spacedBy(Tokens.Space.s3),
    horizontalAlignment = Alignment.Start,
  ) {
    Eyebrow(text = "Share with people")
    // Unknown statuses fall through to the ended branch, which offers no actions at all.
    when (link.status) {
      "live" -> {
        
        ChiefText(
          text = "Whoever opens this link and gives a name gets a conversation of their own with you, holding the cap.",
          style = ChiefType.small,
          color = colors.textSecondary,
        )

        // The QR tile appears only when a PNG came with the link.
        link.qrPng?.let { qr ->
          QRTile(
            png = qr,
            label = "The share link's QR code",
            link = item.title,
          )
        }

        Row(
          horizontalArrangement = Arrangement.spacedBy(Tokens.Space.s2),
          verticalAlignment = Alignment.Top,
        ) {
          // With no url there is no copy button, but Stop still shows, so a live link can always
          // be stopped.
          link.url?.let { url ->
            ChiefButton(
              onClick = {
                clipboard.setText(AnnotatedString(url))
                copied = true
              },
              kind = ButtonKind.SECONDARY,
              true,
            ) {
              ChiefIconView(
                icon = if (copied) ChiefIcon.CHECK else ChiefIcon.COPY,
                tint = LocalContentColor.current,
                size = Tokens.Size.iconSmall,
              )
              ButtonText(if (copied) "Copied" else "Copy the link")
            }
          }

          ChiefButton(
            onClick = { fire(CapsModel.ShareChange.Stop) },
            kind = ButtonKind.QUIET,
            true,
            enabled = !busy,
          ) { ButtonText("Stop") }
        }

        link.people.forEach { person ->
          Row(
            horizontalArrangement = Arrangement.spacedBy(Tokens.Space.s2),
            verticalAlignment = Alignment.CenterVertically,
          ) {
            // Weight 1 lets the text take the leftover width, which keeps the buttons at the row's
            // end.
            Column(
              modifier = Modifier.weight(1f),
              verticalArrangement = Arrangement.spacedBy(2.dp),
              horizontalAlignment = Alignment.Start,
            ) {
              ChiefText(
                text = person.name,
                style = ChiefType.ui.at(14f),
                color = colors.text,
              )
              ChiefText(
                text = "Guest \u00b7 name not verified",
                style = ChiefType.small,
                color = colors.textMuted,
              )
              ChiefText(
                text = shareWords(person),
                style = ChiefType.small,
                color = colors.textSecondary,
              )
              // A waiting guest gets the agent line only when an agent is set.
              if (person.status == "waiting") {
                person.waitingAgent?.let { agent ->
                  ChiefText(
                    text = GuestWords.withAgent(person.name, agent),
                    style = ChiefType.small,
                    color = colors.text,
                  )
                }
              }
              // Each of the guest's agents, with when it was last read.
              if (person.status == "open" && person.live) {
                person.agents.forEach { agent ->
                  Row(
                    horizontalArrangement = Arrangement.spacedBy(Tokens.Space.s2),
                    verticalAlignment = Alignment.CenterVertically,
                  ) {
                    Column(
                      modifier = Modifier.weight(1f),
                      verticalArrangement = Arrangement.Top,
                      horizontalAlignment = Alignment.Start,
                    ) {
                      ChiefText(
                        text = agent.label,
                        style = ChiefType.ui.at(14f),
                        color = colors.text,
                      )
                      ChiefText(
                        text = GuestWords.lastRead(agent.lastReadAt),
                        style = ChiefType.small,
                        color = colors.textSecondary,
                      )
                    }
                    // Read needs the guest's space id, so without one the agent row shows no
                    // button.
                    person.spaceId?.let { spaceId ->
                      ChiefButton(
                        onClick = { openGuest(spaceId) },
                        kind = ButtonKind.QUIET,
                        true,
                        enabled = !busy,
                        modifier = Modifier.semantics {
                          // The agent label is lowercased to fit mid-sentence in the spoken
                          // description.
                          contentDescription = "Open the guest's conversation with the ${agent.label.lowercase()}"
                        },
                      ) {
                        ChiefIconView(
                          icon = ChiefIcon.CHAT,
                          tint = LocalContentColor.current,
                          size = Tokens.Size.iconSmall,
                        )
                        ButtonText("Read")
                      }
                    }
                  }
                }
              }
            }

            // Only waiting guests and open, live guests get action buttons. Any other status shows
            // just the name and share words.
            if (person.status == "waiting") {
              ChiefButton(
                onClick = { fire(CapsModel.ShareChange.Decide(person, true)) },
                kind = ButtonKind.SECONDARY,
                true,
                enabled = !busy,
              ) { ButtonText("Open theirs") }
              ChiefButton(
                onClick = { fire(CapsModel.ShareChange.Decide(person, false)) },
                kind = ButtonKind.QUIET,
                true,
                enabled = !busy,
              ) { ButtonText("No") }
            } else if (person.status == "open" && person.live) {
              ChiefButton(
                onClick = { fire(CapsModel.ShareChange.End(person)) },
                kind = ButtonKind.QUIET,
                true,
                enabled = !busy,
                modifier = Modifier.semantics {
                  // With exactly one agent the spoken label names it; with none or several it
                  // falls back to "their agent". The size check keeps agents[0] in range.
                  val label = if (person.agents.size == 1) person.agents[0].label else "their agent"
                  contentDescription = "Close $label"
                },
              ) {
                ChiefIconView(
                  icon = ChiefIcon.CLOSE,
                  tint = LocalContentColor.current,
                  size = 12.dp,
                )
                ButtonText("Close")
              }
            }
          }
        }
      }

      "none",
      "stopped" -> {
        
        // Stopped and never-created links share one branch. Both offer the Create change, and only
        // the wording differs.
        ChiefText(
          text = if (link.status == "stopped") {
            "The link is stopped. Everyone who came through it keeps their conversation."
          } else {
            "It has no share link yet."
          },
          style = ChiefType.small,
          color = colors.textSecondary,
        )
        ChiefButton(
          onClick = { fire(CapsModel.ShareChange.Make) },
          kind = ButtonKind.SECONDARY,
          true,
          enabled = !busy,
        ) {
          ChiefIconView(
            icon = ChiefIcon.LINK,
            tint = LocalContentColor.current,
            size = Tokens.Size.iconSmall,
          )
          ButtonText(if (link.status == "stopped") "Share again" else "Make a share link")
        }
      }

      else -> {
        
        // Reached for any status other than live, none or stopped.
        ChiefText(
          text = "It ended, so its link takes nobody new.",
          style = ChiefType.small,
          color = colors.textSecondary,
        )
      }
    }
  }
}
