package ai.selrira.chief.places.spaces

import ai.selrira.chief.client.places.SpaceShareLink
import ai.selrira.chief.places.caps.QRTile
import ai.selrira.chief.theme.ButtonKind
import ai.selrira.chief.theme.ButtonText
import ai.selrira.chief.theme.Chief
import ai.selrira.chief.theme.ChiefButton
import ai.selrira.chief.theme.ChiefText
import ai.selrira.chief.theme.ChiefType
import ai.selrira.chief.theme.Tokens.Space
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.text.AnnotatedString

// Shows a space's share link: a notice when it isn't live, otherwise the QR code, the
// copy and stop buttons, and the people the link has let in, with let-in and decline
// buttons for those still waiting.
@Composable
fun ShareSheet(model: SpacesModel, spaceId: String) {
    val c = Chief.colors
    // Nothing is drawn when the model holds no link for this space.
    val link = model.shareLinks[spaceId] ?: return
    val clipboard = LocalClipboardManager.current
    // Not keyed on the url, so after one copy the label stays "Copied" while this sheet stays in
    // composition.
    var copied by remember { mutableStateOf(false) }
    // Remembered and keyed on model and spaceId so the lambda, and the click handlers keyed on it,
    // keep their identity across recompositions and follow a change of space.
    val change: (SpacesModel.ShareChange) -> Unit = remember(model, spaceId) {
        {
            model.changeShare(
                spaceId, it
            )
        }
    }

    if (!link.live) {
        ChiefText(
            text = "It has no live link.",
            style = ChiefType.small.at(13f),
            color = c.textSecondary,
        )
        ChiefButton(
            onClick = remember(change) { { change(SpacesModel.ShareChange.Start) } },
            kind = ButtonKind.SECONDARY,
            wraps = true,
            enabled = !model.acting,
        ) {
            ButtonText("Start sharing")
        }
        // A link that isn't live shows only the notice and the start button.
        return
    }

    ChiefText(
        text = "Whoever opens this link comes in: someone on Chief as a member, " +
            "anyone else as a guest who can join.",
        style = ChiefType.small.at(13f),
        color = c.textSecondary,
    )

    link.qrPng?.let { QRTile(pngBytes = it, contentDescription = "The space's link as a QR code") }

    Row(
        horizontalArrangement = Arrangement.spacedBy(Space.s2),
        verticalAlignment = Alignment.Top,
    ) {
        // Without a url the copy button is left out, but the stop button still shows.
        link.url?.let { url ->
            ChiefButton(
                onClick = remember(clipboard, url) {
                    {
                        clipboard.setText(AnnotatedString(url))
                        copied = true
                    }
                },
                kind = ButtonKind.SECONDARY,
                wraps = true,
            ) {
                ButtonText(if (copied) "Copied" else "Copy the link")
            }
        }
        ChiefButton(
            onClick = remember(change) { { change(SpacesModel.ShareChange.Stop) } },
            kind = ButtonKind.QUIET,
            wraps = true,
            enabled = !model.acting,
        ) {
            ButtonText("Stop the link")
        }
    }

    // The link's people, leaving out those already listed among the space's guests.
    val guests = model.guests[spaceId].orEmpty()
    val guestCards = guests.map { it.introductionId }.toSet()
    // Only guest-kind entries whose id matches a guest's introductionId are dropped; other kinds
    // always stay, even with a matching id.
    val people = link.people.filterNot { it.kind == "guest" && it.id in guestCards }
    for (person in people) {
        // A hold on "asks:<id>" hides that person's row entirely, not just the buttons.
        if (model.holds.hides("asks:${person.id}")) continue
        Row(
            horizontalArrangement = Arrangement.spacedBy(Space.s2),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Column(
                modifier = Modifier.weight(1f),
            ) {
                ChiefText(
                    text = person.name,
                    style = ChiefType.ui.at(14f),
                    color = c.text,
                    maxLines = 1,
                )
                ChiefText(
                    text = shareWords(person),
                    style = ChiefType.small.at(13f),
                    color = c.textMuted,
                )
            }
            // Only waiting people get the let-in and decline buttons; others show just their name
            // and status words.
            if (person.status == "waiting") {
                ChiefButton(
                    onClick = remember(model, person, spaceId) {
                        { model.approve(element = person, spaceId) }
                    },
                    kind = ButtonKind.SECONDARY,
                    wraps = true,
                    enabled = !model.acting,
                ) {
                    ButtonText("Let in")
                }
                ChiefButton(
                    onClick = remember(change, person) {
                        { change(SpacesModel.ShareChange.Decline(person)) }
                    },
                    kind = ButtonKind.QUIET,
                    wraps = true,
                    enabled = !model.acting,
                ) {
                    ButtonText("Not for them")
                }
            }
        }
    }
}
