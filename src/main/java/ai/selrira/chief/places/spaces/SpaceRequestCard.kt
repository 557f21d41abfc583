/*
 * Renders a space cap-request card in Compose and picks one of two layouts by whether the viewer
 * may decide the request. Both layouts read SpacesModel state keyed by request id (outcomes, the
 * deciding set, cardNotes) and launch model actions on model.scope. The deciding card keeps
 * per-request UI state remembered by request.id. It loads live caps when the request names no cap
 * and resolves which cap Allow sends. cannot rewords a denial line so it reads as a refusal, and
 * SpaceTwoToneAccent paints a trailing span in the accent colour.
 */
package ai.selrira.chief.places.spaces

import ai.selrira.chief.client.places.SpaceLiveCap
import ai.selrira.chief.client.places.SpaceRequest
import ai.selrira.chief.contract.ContractKind
import ai.selrira.chief.contract.check
import ai.selrira.chief.guard.LaunchedEffect
import ai.selrira.chief.guard.clickable
import ai.selrira.chief.guard.semantics
import ai.selrira.chief.places.chat.ChatNote
import ai.selrira.chief.places.chat.NoteTone
import ai.selrira.chief.shell.LocalAskChief
import ai.selrira.chief.shell.LocalOpenPlace
import ai.selrira.chief.shell.Place
import ai.selrira.chief.theme.AllowedLine
import ai.selrira.chief.theme.ButtonKind
import ai.selrira.chief.theme.Chief
import ai.selrira.chief.theme.ChiefButton
import ai.selrira.chief.theme.ChiefIcon
import ai.selrira.chief.theme.ChiefIconView
import ai.selrira.chief.theme.ChiefText
import ai.selrira.chief.theme.ChiefType
import ai.selrira.chief.theme.HeldAllows
import ai.selrira.chief.theme.Tokens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch
import java.util.Locale

/** A request card: the private card when this user may decide it, the asked card otherwise. */
@Composable
fun SpaceRequestCard(spaces: SpacesModel, request: SpaceRequest) {
    // The mayDecide flag alone picks the layout, and both layouts get the same model and request.
    if (request.mayDecide) PrivateCard(spaces, request) else AskedCard(spaces, request)
}

/** A request this user does not decide, shown as waiting. */
@Composable
private fun AskedCard(model: SpacesModel, request: SpaceRequest) {
    val c = Chief.colors
    val scope = model.scope
    // A null outcome means the request is still undecided, and a non-null one replaces the action
    // row below.
    val outcome = model.outcomes[request.id]
    // True while a model call for this id is in flight, and used to disable Withdraw.
    val busy = request.id in model.deciding
    Box(Modifier.semantics {
        contentDescription = "A cap request to ${request.to.name}: ${request.what}, waiting"
    }) {
    // The asker is worded against the current user's id in this space; with no people entry for
    // the space the id passed is null.
    SpaceCardFrame("${SpaceWords.asker(request, model.people[request.spaceId]?.me?.id)} asked ${request.to.name}",
                   "waiting", request.createdAt, false) {
        SpaceCardTitle(request.what.replaceFirstChar { it.uppercase() }, request.why)
        // Any note the model holds for this card is shown in the bad tone above the actions.
        model.cardNotes[request.id]?.let { ChatNote(it, NoteTone.BAD) }
        // Once an outcome exists it takes the whole row, so Withdraw and the explanation
        // disappear.
        outcome?.let { SpaceOutcomeRow(it, null) } ?: Row(
            horizontalArrangement = Arrangement.spacedBy(Tokens.Space.s2),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Disabled while busy, so a second tap cannot launch another withdraw while one is
            // running.
            if (request.mayWithdraw) ChiefButton(
                onClick = { scope.launch { model.withdraw(request) } },
                kind = ButtonKind.QUIET, true, enabled = !busy,
            ) { Text("Withdraw") }
            // weight(1f) gives the text whatever width the optional button leaves in the row.
            ChiefText(
                "Only ${SpaceWords.firstName(request.to.name)} decides it; an admin of the " +
                    "space never decides it for them.",
                ChiefType.small, c.textMuted,
                Modifier.weight(1f),
            )
        }
    }
    }
}

/** The card for a request this user decides. */
@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun PrivateCard(model: SpacesModel, request: SpaceRequest) {
    val c = Chief.colors
    val scope = model.scope
    val askChief = LocalAskChief.current
    val openPlace = LocalOpenPlace.current
    val outcome = model.outcomes[request.id]
    // Pending depends only on the outcome, so a request whose allow call is still running counts
    // as pending.
    val pending = outcome == null
    val busy = request.id in model.deciding
    val spaceName = model.name(request.spaceId)
    val who = SpaceWords.asker(request, model.people[request.spaceId]?.me?.id)
    // Whether the exact meaning of allowing is spelled out under the buttons.
    var exact by remember(request.id) { mutableStateOf(false) }
    // Which cap the button will allow, held per request id.
    var capId by remember(request.id) { mutableStateOf<String?>(null) }
    // Whether the cap dropdown is open; it is keyed by request.id like the two values above, so a
    // different request starts closed.
    var picking by remember(request.id) { mutableStateOf(false) }

    // Loads the caps that could answer it, unless the request already names one.
    LaunchedEffect(request.id) { if (request.offerCapId == null) model.loadLiveCaps() }
    // When the request names a cap, chosen is always null. Otherwise the remembered id is matched
    // against the current list and falls back to the first cap. For example, with caps [A, B] and
    // capId null the result is A, after picking B it is B, and if B later leaves the list it is A
    // again.
    val caps = model.liveCaps
    val chosen: SpaceLiveCap? =
        if (request.offerCapId != null) null
        else caps.firstOrNull { it.capId == capId } ?: caps.firstOrNull()
    // With no named cap and an empty caps list, including before loading ends, Allow stays
    // disabled.
    val allowable = request.offerCapId != null || chosen != null

    // The handler repeats the enabled check, so it does nothing when allowing is not possible or a
    // decision is running.
    val allow = {
        if (allowable && !busy) {
            // A cap id is sent only when the request names none; with a named cap, null is passed
            // and model.allow works from the request.
            val pickedCapId = if (request.offerCapId == null) chosen?.capId else null
            scope.launch { model.allow(request, capId = pickedCapId) }
        }
    }

    // Only the id is stored, so chosen is re-resolved against fresh liveCaps on each
    // recomposition; picking also closes the menu.
    fun choose(cap: SpaceLiveCap) { capId = cap.capId; picking = false }

    Box(Modifier.semantics {
        contentDescription = "A cap request from $who: ${request.what}. Only you see this card."
    }) {
    // The frame's last flag follows pending, where AskedCard always passes false.
    SpaceCardFrame("Waiting on you", who, request.createdAt, pending) {
        SpaceCardTitle("Wants a cap: ${request.what}", request.why)
        // What it can do, what it cannot, and how long it lasts.
        Column(verticalArrangement = Arrangement.spacedBy(Tokens.Space.s2)) {
            for (line in request.can) SpaceGrantLine(GrantKind.CAN, line)
            // Each cannot line goes through cannot() so it reads as a denial.
            for (line in request.cannot) SpaceGrantLine(GrantKind.CANNOT, cannot(line))
            // With no until date, the grant is described as lasting until it is taken back.
            val lasts = request.until?.let { ", until ${SpaceWords.until(it)}" } ?: ", until you take it back"
            SpaceGrantLine(GrantKind.LASTS, "$who gets it, only in $spaceName$lasts")
        }
        // The cap the request already names, before anyone clicks.
        request.offerTitle?.let { SpaceTwoToneAccent("Your side answers it with ", it) }
        model.cardNotes[request.id]?.let { ChatNote(it, NoteTone.BAD) }

        val held = HeldAllows.entry(request.id)
        // Precedence is a held allow (while still pending), then the outcome, then the decision
        // controls; the held line's undo goes to HeldAllows for this id.
        if (pending && held != null) AllowedLine(held.effectiveAtMs, { HeldAllows.undo(request.id) })
        else if (outcome != null) {
            // Only an allowed outcome gets the Caps hint and the Open Caps button.
            SpaceOutcomeRow(outcome, if (outcome.allowed) "Caps shows what it can reach, with Revoke." else null)
            if (outcome.allowed) {
                ChiefButton(onClick = { openPlace(Place.CAPS) },
                            kind = ButtonKind.QUIET, true) { Text("Open Caps") }
            }
        } else {
            // Cap picker: the actor's own live caps, shown when the request names no cap.
            if (request.offerCapId == null && caps.isNotEmpty()) Box {
                // The picker appears only when the request names no cap and at least one live cap
                // exists; tapping the row opens the dropdown.
                Row(
                    Modifier
                        .heightIn(min = Tokens.Size.target)
                        .background(c.surface, RoundedCornerShape(Tokens.Radius.md))
                        .border(Tokens.Border.hairline, c.lineStrong, RoundedCornerShape(Tokens.Radius.md))
                        .clickable(role = Role.Button) { picking = true }
                        .semantics {
                            contentDescription = "The cap that answers it, ${chosen?.name ?: "none chosen"}"
                        }
                        .padding(horizontal = Tokens.Space.s3),
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    ChiefText("With", ChiefType.ui.at(15f), c.textSecondary)
                    ChiefText(chosen?.name ?: "a cap", ChiefType.ui.at(15f), c.text, maxLines = 1)
                    ChiefIconView(ChiefIcon.CHEVRON, tint = c.textMuted, size = 12.dp,
                                  modifier = Modifier.rotate(90f))
                }
                // picking drives the menu, and both dismissing it and choosing a cap set it back
                // to false.
                DropdownMenu(expanded = picking, onDismissRequest = { picking = false },
                             modifier = Modifier.background(c.surface)) {
                    Text("Pick a cap", style = ChiefType.small.text, color = c.text,
                         modifier = Modifier.padding(horizontal = Tokens.Space.s3, vertical = Tokens.Space.s2))
                    caps.forEach { cap ->
                        DropdownMenuItem(text = {
                            Text(cap.name, style = ChiefType.ui.text, color = c.text)
                        }, onClick = { choose(cap) })
                    }
                }
            }

            // Allow, and a toggle that spells out exactly what allowing means.
            FlowRow(horizontalArrangement = Arrangement.spacedBy(Tokens.Space.s2),
                    verticalArrangement = Arrangement.spacedBy(Tokens.Space.s2)) {
                // Enabled by the same condition the handler checks, and the label changes while a
                // decision is running.
                ChiefButton(
                    onClick = allow,
                    kind = ButtonKind.QUIET, true,
                    enabled = allowable && !busy,
                ) { Text(if (busy) "Allowing…" else "Allow") }

                ChiefButton(
                    onClick = { exact = !exact },
                    kind = ButtonKind.QUIET, true,
                ) { Text("What it means") }
            }

            // No live cap to bring means nothing can be allowed.
            if (!allowable && model.liveCapsRead) Column(verticalArrangement = Arrangement.spacedBy(Tokens.Space.s1)) {
                // Shown only when nothing can be allowed and model.liveCapsRead is also true.
                ChiefText("You have no live cap to answer it with.",
                          ChiefType.small, c.textSecondary)
                // The prompt for askChief is built from the asker, the space name and what the
                // request asks for.
                ChiefButton(
                    onClick = {
                        askChief("Make a cap that answers $who's request in $spaceName: " +
                            "${request.what}. Ask me what it should let them do, and for how long.")
                    },
                    kind = ButtonKind.QUIET, true,
                ) { Text("Make one with Chief") }
            }

            if (exact) {
                // The title comes from the named offer first, then the chosen cap, then generic
                // wording.
                val title = request.offerTitle ?: chosen?.title ?: "the cap you choose"
                // Unlike the grant line above, a missing until date adds nothing here.
                val lasts = request.until?.let { ", until ${SpaceWords.until(it)}" } ?: ""
                ChiefText(
                    "Allowed, $title is in $spaceName for $who alone$lasts, as brought by you. " +
                        "Nobody else in the space uses it, and an admin's approval never stands in for " +
                        "yours. Afterwards Caps shows what it can reach, with Revoke, and every use shows " +
                        "in your Stream.",
                    ChiefType.small, c.text,
                    Modifier
                        .background(c.subtle, RoundedCornerShape(Tokens.Radius.md))
                        .padding(Tokens.Space.s3),
                )
            }
            ChiefText("Only you see this card, and it counts only toward your Waiting. Allowed, it " +
                      "starts 8 seconds later, with Undo; afterwards Caps shows what it can reach, " +
                      "with Revoke.",
                      ChiefType.small, c.textMuted)
        }
    }
    }
}

/** What you can't, said the way you'd say it to yourself. */
fun cannot(line: String): String {
    // Locale.ROOT keeps the prefix test from depending on the device language. Each prefix ends in
    // a space, so "Nothing" does not match "not ".
    val s = line.lowercase(Locale.ROOT)
    // A line that already reads as a refusal is returned unchanged, for example "Never delete
    // files".
    if (listOf("not ", "cannot ", "can't ", "never ").any { s.startsWith(it) }) return line
    // Otherwise it is lowercased at the start and prefixed, so "Delete files" becomes "Cannot
    // delete files".
    val g = "Cannot ${line.replaceFirstChar { it.lowercase() }}"
    // g always starts with "Cannot ", so this postcondition holds even for an empty line.
    check(ContractKind.POSTCONDITION, g.isNotEmpty()) { "words" }
    return g
}

/** A line of small text whose trailing part is painted in the accent colour. */
@Composable
fun SpaceTwoToneAccent(words: String, accent: String) {
    val c = Chief.colors
    // The leading words take the Text colour (textSecondary), and only the appended accent span
    // overrides it with accentText.
    val annotated = buildAnnotatedString {
        append(words)
        withStyle(SpanStyle(color = c.accentText)) { append(accent) }
    }
    Text(annotated, color = c.textSecondary, style = ChiefType.small.text)
}
