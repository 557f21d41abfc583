/*
 * Draws three parts of a cap's detail screen in Compose: the review of one pending change, the
 * share-link section with the people who came through it, and the list of changes waiting on the
 * cap. All three read CapsModel's acting and working flags to disable actions while a request is
 * running. User actions go back to the model. Apply and discard launch acceptCapChange or
 * rejectCapChange on model.scope, share actions go through model.changeAccess, and tapping a
 * waiting change calls model.openChange. The review screen then follows model.review and shows a
 * reading placeholder until the review is Ready or Failed.
 */
package ai.selrira.chief.places.caps

import ai.selrira.chief.client.places.CapPendingChange
import ai.selrira.chief.guard.semantics
import ai.selrira.chief.theme.ButtonKind
import ai.selrira.chief.theme.Chief
import ai.selrira.chief.theme.ChiefButton
import ai.selrira.chief.theme.ChiefText
import ai.selrira.chief.theme.ChiefType
import ai.selrira.chief.theme.PillTone
import ai.selrira.chief.theme.Tokens
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.testTag
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch
import ai.selrira.chief.client.places.CapShareLink
import ai.selrira.chief.guard.LaunchedEffect
import ai.selrira.chief.places.spaces.GuestWords
import ai.selrira.chief.theme.ButtonText
import ai.selrira.chief.theme.ChiefIcon
import ai.selrira.chief.theme.ChiefIconView
import ai.selrira.chief.theme.Eyebrow
import androidx.compose.material3.LocalContentColor
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.text.AnnotatedString
import kotlinx.coroutines.delay
import ai.selrira.chief.guard.clickable
import ai.selrira.chief.theme.CountBadge
import ai.selrira.chief.theme.CountTone
import ai.selrira.chief.theme.Tokens.Size
import ai.selrira.chief.theme.Tokens.Space as S
import ai.selrira.chief.theme.chiefCard
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.ui.semantics.Role

/** One pending change to check, apply, or scrap. */
@Composable
fun CapChangeReview(model: CapsModel, change: CapPendingChange, back: () -> Unit) {
    val c = Chief.colors
    val uriHandler = LocalUriHandler.current
    // busy joins both flags and gates the apply, discard and access actions. The Back buttons
    // check only model.working, so the user can still leave while an action is in progress.
    val busy = model.acting || model.working

    Column(
        verticalArrangement = Arrangement.spacedBy(Tokens.Space.s5),
    ) {
        // The top Back button and the bottom one both call the same back callback and are disabled
        // under the same condition.
        ChiefButton(
            back,
            ButtonKind.QUIET,
            true,
            enabled = !model.working,
            modifier =
                Modifier.semantics {
                    testTag = "caps.nav"
                    contentDescription = "Back to the cap"
                },
        ) {
            ChiefText("Back", ChiefType.uiStrong, Chief.colors.text)
        }

        Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
            ChiefText(
                text = "Check the change",
                style = ChiefType.heading.at(20f),
                color = c.text,
                modifier = Modifier.semantics { contentDescription = "Chief caps. Check the change." },
            )
            ChiefText(text = change.title, style = ChiefType.uiStrong, color = c.text, maxLines = 2)
        }

        // The outcome and actionFailure notes are independent nullable values, so both can show at
        // once, each above the review body.
        model.outcome?.let { CapsNote(NoteTone.SUCCESS, it) }
        model.actionFailure?.let { CapsNote(NoteTone.DANGER, it.message) }

        // A Failed review shows a warning with its error message, and a Ready review shows the
        // full body. Any other value falls through to the reading placeholder.
        when (val review = model.review) {
            is CapsPart.Failed ->
                CapsNote(NoteTone.WARNING, "The change couldn't be read. ${review.error.message}")

            is CapsPart.Ready -> {
                val view = review.ready
                ReviewHead(view)

                Row(
                    horizontalArrangement = Arrangement.spacedBy(Tokens.Space.s2),
                    verticalAlignment = Alignment.Top,
                ) {
                    // Apply runs acceptCapChange in model.scope, so the click handler returns at
                    // once. It stays disabled while busy or while view.missingScopes has any
                    // entry, so a version that needs more account access can't be applied from
                    // here.
                    ChiefButton(
                        { model.scope.launch { acceptCapChange(model) } },
                        ButtonKind.PRIMARY,
                        true,
                        enabled = !busy && view.missingScopes.isEmpty(),
                    ) {
                        ChiefText("Apply this version", ChiefType.uiStrong, Chief.colors.text)
                    }
                    // Discard runs rejectCapChange the same way and needs only !busy, so it stays
                    // usable even when scopes are missing.
                    ChiefButton(
                        { model.scope.launch { rejectCapChange(model) } },
                        ButtonKind.QUIET,
                        true,
                        enabled = !busy,
                    ) {
                        ChiefText("Discard", ChiefType.uiStrong, Chief.colors.text)
                    }
                }

                // Both calls get the same before/after pair in opposite order. The first is
                // labelled "New" with an OK pill and the second "Goes" with a BAD pill.
                OfferSection("After the change", view.after, view.before, "New", PillTone.OK)
                OfferSection("Now", view.before, view.after, "Goes", PillTone.BAD)

                if (view.missingScopes.isNotEmpty()) {
                    CapsNote(
                        NoteTone.WARNING,
                        "This needs more from your account. Allow it on Chief's page, then use this version.",
                    )
                    val link = view.url?.takeIf { it.startsWith("https://") || it.startsWith("http://") }
                    if (link != null) {
                        ChiefButton(
                            { openLink(uriHandler, link) },
                            ButtonKind.SECONDARY,
                            true,
                        ) {
                            ChiefText("Open Chief's page", ChiefType.uiStrong, Chief.colors.text)
                        }
                    }
                }

                ChiefText(
                    text =
                        "Nothing changes until you tap it. The cap keeps its link, handle and memory, " +
                            "and whoever holds it gets the change on their next request.",
                    style = ChiefType.small,
                    color = c.textMuted,
                )

                // The second Back button repeats the top one at the end of the review.
                ChiefButton(
                    back,
                    ButtonKind.SECONDARY,
                    true,
                    enabled = !model.working,
                ) {
                    ChiefText("Back", ChiefType.uiStrong, Chief.colors.text)
                }
                // Only a live cap can be tried or improved.
                val active = model.chosen?.takeIf { it.state.isLive() }
                if (active != null) {
                    // The try section needs a non-empty tryForms list on the loaded page. Its
                    // divider sits inside the let, so no stray divider appears when there is
                    // nothing to try.
                    model.page.value?.tryForms?.takeIf { it.isNotEmpty() }?.let { forms ->
                        Divider()
                        CapTrySection(model, active, forms, view.versionId)
                    }
                    Divider()
                    // The improve box is shown for any live cap, tied to the version under review
                    // through view.versionId.
                    CapImproveBox(model, active, view.versionId)
                }
            }

            else -> CapsReading("Reading the change…")
        }
    }
}

// The share section of a cap: the share link, its copy button, and the people who
// came through it, with their status-dependent actions.

@Composable
public fun CapShareSection(model: CapsModel, item: CapItem, link: CapShareLink, openGuest: (String) -> Unit = {}) {
  val colors = Chief.colors
  val clipboard = LocalClipboardManager.current
  // copied drives both the icon and the label of the copy button. It is held in remember, so it
  // lasts across recompositions of this section.
  var copied by remember { mutableStateOf(false) }

  // The "Copied" state falls back to the copy label after two seconds.
  LaunchedEffect(copied) {
    // The effect restarts each time copied changes, and when copied turns false the restarted
    // effect does nothing. A second tap while already "Copied" sets the same value, so the key
    // stays the same and the two-second timer is not restarted.
    if (copied) {
      delay(2_000)
      copied = false
    }
  }
  val busy = model.acting || model.working
  // The callback is remembered per model and item, so it is rebuilt when either changes. Every
  // share action button sends its ShareChange variant through it.
  val fire = remember(model, item) {
    { change: CapsModel.ShareChange -> model.changeAccess(item, change) }
  }

  Column(
    verticalArrangement = Arrangement.spacedBy(Tokens.Space.s3),
    horizontalAlignment = Alignment.Start,
  ) {
    Eyebrow(text = "Share with people")
    // "live" gets the full link view. "none" and "stopped" both offer to make a link, and any
    // other status string shows the ended message with no actions.
    when (link.status) {
      "live" -> {
        
        ChiefText(
          text = "Whoever opens this link and gives a name gets a conversation of their own with you, holding the cap.",
          style = ChiefType.small,
          color = colors.textSecondary,
        )

        // The QR tile is drawn only when the link carries PNG data.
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
          // The copy button appears only when the link has a url, while Stop is drawn regardless.
          // Copying writes the url to the clipboard and flips copied to true.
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

        // Each person gets a row with a weighted details column on the left and status-dependent
        // buttons on the right.
        link.people.forEach { person ->
          Row(
            horizontalArrangement = Arrangement.spacedBy(Tokens.Space.s2),
            verticalAlignment = Alignment.CenterVertically,
          ) {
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
              // Every guest carries this fixed not-verified line, whatever their status.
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
              // For a waiting person, the agent line is shown only when waitingAgent is non-null.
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
                // Agents are listed only when the status is "open" and the person is live, the
                // same condition that shows the Close button. Each agent's Read button needs a
                // non-null spaceId and passes that same spaceId to openGuest for every agent of
                // the person.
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
                    person.spaceId?.let { spaceId ->
                      ChiefButton(
                        onClick = { openGuest(spaceId) },
                        kind = ButtonKind.QUIET,
                        true,
                        enabled = !busy,
                        modifier = Modifier.semantics {
                          // The agent label is lowercased to fit inside the sentence read by
                          // accessibility services.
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

            // A "waiting" person gets Decide with true or false. A person who is "open" and live
            // gets End. Any other status gets no buttons.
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
                  // Exactly one agent names it: agents [A] give "Close A". Zero or two or more
                  // agents give "Close their agent".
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
        
        // One text switches on the status: "stopped" explains that existing conversations remain,
        // and "none" says there is no link yet.
        ChiefText(
          text = if (link.status == "stopped") {
            "The link is stopped. Everyone who came through it keeps their conversation."
          } else {
            "It has no share link yet."
          },
          style = ChiefType.small,
          color = colors.textSecondary,
        )
        // Both statuses send the same Make change. Only the button label differs, "Share again"
        // versus "Make a share link".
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
        
        // Reached for any status other than "live", "none" or "stopped", and offers no way to make
        // a new link.
        ChiefText(
          text = "It ended, so its link takes nobody new.",
          style = ChiefType.small,
          color = colors.textSecondary,
        )
      }
    }
  }
}

// Lists the changes waiting on a cap, with a divider between entries.
@Composable
fun CapChangesSection(
    model: CapsModel,
    changes: List<CapPendingChange>,
) {
    // An empty list returns before anything is drawn, so neither the heading, the count badge nor
    // the closing note appears.
    if (changes.isEmpty()) return
    val c = Chief.colors
    Column(
        verticalArrangement = Arrangement.spacedBy(S.S2),
        horizontalAlignment = Alignment.Start,
    ) {
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(S.S2),
        ) {
            Eyebrow("Changes waiting for you")
            CountBadge(changes.size, CountTone.WAITING, true)
        }

        Column(
            modifier = Modifier.fillMaxWidth().chiefCard(c),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // A divider goes before every entry except the first, so n changes get n − 1 dividers.
            changes.forEachIndexed { i, change ->
                if (i > 0) Divider()
                // The whole row is the tap target and is disabled while acting or working.
                // clickable comes before padding, so the padded area responds to taps, and
                // heightIn keeps the row at least 56dp tall.
                Row(
                    modifier =
                        Modifier
                            .fillMaxWidth()
                            .heightIn(min = 56.dp)
                            .clickable(
                                enabled = !model.acting && !model.working,
                                role = Role.Button,
                            ) { model.openChange(change) }
                            .semantics {
                                // The description is the title alone, or the title plus ". " and
                                // the changeFrom text when that is non-null. For example, title
                                // "X" and changeFrom "Y" give "X. Y".
                                contentDescription = buildString {
                                    append(change.title)
                                    changeFrom(change.request, change.byAgent)
                                        ?.let { append(". ").append(it) }
                                }
                            }
                            .padding(horizontal = S.S4, vertical = S.S3),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(S.S3),
                ) {
                    Column(
                        modifier = Modifier.weight(1f),
                        verticalArrangement = Arrangement.spacedBy(2.dp),
                        horizontalAlignment = Alignment.Start,
                    ) {
                        ChiefText(change.title, ChiefType.uiStrong.at(14.5f), c.text, maxLines = 2)
                        // changeFrom is called again here with the same arguments, so the visible
                        // second line matches the spoken description.
                        changeFrom(change.request, change.byAgent)?.let {
                            ChiefText(it, ChiefType.small, c.textSecondary, maxLines = 2)
                        }
                    }
                    // "Check" and the chevron are plain visuals. Taps are handled by the row's
                    // clickable, which calls model.openChange.
                    ChiefText("Check", ChiefType.ui, c.accentText)
                    ChiefIconView(ChiefIcon.CHEVRON, tint = c.textMuted, size = Size.IconSmall)
                }
            }
        }

        ChiefText(
            "Nothing changes until you use a change. The cap keeps its link, " +
                "so whoever holds it gets the change.",
            ChiefType.small,
            c.textMuted,
        )
    }
}
