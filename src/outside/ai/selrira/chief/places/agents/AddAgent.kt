package ai.selrira.chief.places.agents

// Left out of the build: AddAgent.kt's AddSecondStep as the first commit wrote it (with the file's imports).
// It was rewritten where it stood: it makes the agent through makeAgent(AddAgentRequest) and saveSoul, and
// AddAgentRequest and saveSoul exist nowhere. AddAgent.kt's AddSecondStep is the live one.

import ai.selrira.chief.client.ChiefError
import ai.selrira.chief.client.places.AddAgentApi
import ai.selrira.chief.client.places.AddChoices
import ai.selrira.chief.client.places.AddGroup
import ai.selrira.chief.client.places.AddRow
import ai.selrira.chief.contract.Boundary
import ai.selrira.chief.contract.post
import ai.selrira.chief.contract.pre
import ai.selrira.chief.guard.Checkbox
import ai.selrira.chief.guard.DropdownMenuItem
import ai.selrira.chief.guard.LaunchedEffect
import ai.selrira.chief.guard.RadioButton
import ai.selrira.chief.guard.clickable
import ai.selrira.chief.guard.guarded
import ai.selrira.chief.guard.rememberCoroutineScope
import ai.selrira.chief.guard.semantics
import ai.selrira.chief.places.chat.ChatNote
import ai.selrira.chief.places.chat.ChatProgress
import ai.selrira.chief.theme.ButtonKind
import ai.selrira.chief.theme.ButtonText
import ai.selrira.chief.theme.Chief
import ai.selrira.chief.theme.ChiefButton
import ai.selrira.chief.theme.ChiefField
import ai.selrira.chief.theme.ChiefText
import ai.selrira.chief.theme.ChiefType
import ai.selrira.chief.theme.ManageList
import ai.selrira.chief.theme.Tokens

import android.content.ClipData
import android.content.ClipboardManager

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CheckboxDefaults
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.RadioButtonDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.unit.dp

import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

import java.util.concurrent.CancellationException

// The step after a pick: a name, what it should do, and where it is shared.
@Composable
fun AddSecondStep(
    api: AddAgentApi,
    read: AddChoices,
    row: AddRow,
    onBack: () -> Unit,
    doors: AddAgentDoors,
) {
    // The step needs a harness to make an agent or a session to name; the header and the button's
    // two branches rely on one of them being present.
    pre(row.harness != null || row.session != null) { "a harness or a session" }
    val colors = Chief.colors
    val scope = rememberCoroutineScope()
    // A session whose title starts with a quote is prefilled with the quotes stripped from both
    // ends, e.g. "\"Notes\"" gives Notes; otherwise the name starts empty.
    val name = remember(row.key) {
        mutableStateOf(
            if (row.session != null && row.title.startsWith("\"")) row.title.trim('"') else "",
        )
    }
    val purpose = remember(row.key) { mutableStateOf("") }
    // The level for the current space starts as "here"; all of this state resets when the row key
    // changes.
    val shareHere = remember(row.key) { mutableStateOf("here") }
    val moreSpaces = remember(row.key) { mutableStateOf(false) }
    // Message for the note above the button, used for the blank-name check and for failures.
    val created = remember(row.key) { mutableStateOf<String?>(null) }
    // True while a request runs, which disables the button against a second tap.
    val making = remember(row.key) { mutableStateOf(false) }
    // Other spaces ticked, each with the level it gets there.
    val picks = remember(row.key) { mutableStateMapOf<String, String>() }

    // The session branch is used only when harness is null, and the precondition then makes
    // session non-null.
    val header = row.harness?.let { "Add ${it.name} on ${it.computer}" }
        ?: "Name this ${row.session!!.harness} session"

    Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(Tokens.Space.s3)) {
        // The back line names the space when the read has one.
        ChiefText(
            "‹ ${read.spaceName?.let { "Add an agent to $it" } ?: "Add an agent"}",
            ChiefType.small.at(14f),
            colors.accentText,
            modifier = Modifier
                .heightIn(min = Tokens.Size.target)
                .clickable(role = Role.Button, onClick = onBack),
        )
        ChiefText(
            header,
            ChiefType.heading.at(19f),
            colors.text,
            modifier = Modifier.semantics { heading() },
        )
        // Names are cut to 80 characters as they are typed.
        ChiefField(
            value = name.value,
            onValueChange = { name.value = it.take(80) },
            label = "Name",
            modifier = Modifier.fillMaxWidth(),
        )
        ChiefText(
            "What you and the people in your spaces call it, and @mention.",
            ChiefType.small.at(13f),
            colors.textMuted,
        )
        // Purpose is asked only for a harness, since only that branch saves it; input is cut to
        // 40,000 characters.
        if (row.harness != null) {
            ChiefField(
                value = purpose.value,
                onValueChange = { purpose.value = it.take(40_000) },
                label = "What should it do? (optional)",
                modifier = Modifier.fillMaxWidth(),
                singleLine = false,
            )
            ChiefText(
                "Chief keeps your words exactly. Left empty, it does what it's asked.",
                ChiefType.small.at(12.5f),
                colors.textMuted,
            )
        }
        // Inside a space, the level radios and the toggle for other spaces are shown; with no
        // space, the spaces list shows directly under its own heading.
        if (read.spaceId != null) {
            ChiefText(
                read.question ?: "What can people here ask it to do?",
                ChiefType.uiStrong.at(15f),
                colors.text,
            )
            read.levels.forEach { choice ->
                Row(
                    Modifier
                        .fillMaxWidth()
                        .heightIn(min = Tokens.Size.target)
                        .clickable(role = Role.RadioButton) { shareHere.value = choice.level },
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    RadioButton(
                        selected = shareHere.value == choice.level,
                        onClick = null,
                        colors = RadioButtonDefaults.colors(selectedColor = colors.accent),
                    )
                    Column(Modifier.weight(1f)) {
                        // The full_computer level gets a trailing ellipsis.
                        ChiefText(
                            choice.levelName + if (choice.level == "full_computer") "…" else "",
                            ChiefType.uiStrong.at(14.5f),
                            colors.text,
                        )
                        ChiefText(
                            choice.words,
                            ChiefType.small.at(12.5f),
                            colors.textMuted,
                        )
                    }
                }
            }
            ChiefText(
                "${if (moreSpaces.value) "▾ " else "▸ "}Also add it to other spaces",
                ChiefType.small.at(14f),
                colors.textSecondary,
                modifier = Modifier
                    .heightIn(min = Tokens.Size.target)
                    .clickable(role = Role.Button) { moreSpaces.value = !moreSpaces.value },
            )
        } else {
            ChiefText("Spaces (optional)", ChiefType.uiStrong.at(15f), colors.text)
        }
        // Ticked spaces can choose a level only when there is no current space; inside one, each
        // keeps "here".
        if (read.spaceId == null || moreSpaces.value) {
            AddSpaceRows(read, picks, canPick = read.spaceId == null)
        }
        created.value?.let { ChatNote(it, action = "Done", onAction = { created.value = null }) }
        ChiefButton(
            onClick = {
                if (name.value.isBlank()) {
                    // A blank name stops before any request and shows this note.
                    created.value = "Give it a name."
                    return@ChiefButton
                }
                making.value = true
                scope.launch {
                    if (row.harness != null) {
                        // sharesAt holds the current space at the chosen level, but only when
                        // nothing extra is ticked. alsoShareTo holds the ticked spaces, ordered by
                        // their place in read.spaces: all of them with no current space, and only
                        // the first inside one, the rest being shared below. With no current space
                        // and nothing ticked both are null. A null from guarded ends the coroutine,
                        // and its failure lambda shows the message and enables the button again.
                        val shares: List<AddMembership> = guarded(
                            {
                                created.value = it.message
                                making.value = false
                            },
                        ) {
                            api.makeAgent(
                                AddAgentRequest(
                                    harness = row.harness,
                                    name = name.value.trim(),
                                    sharesAt = if (read.spaceId != null && picks.isEmpty())
                                        listOf(
                                            AddMembership(
                                                spaceId = read.spaceId,
                                                spaceName = read.spaceName,
                                                level = shareHere.value,
                                            ),
                                        ) else null,
                                    alsoShareTo = if (picks.isNotEmpty())
                                        picks.toList()
                                            .sortedBy { read.spaces.indexOfFirst { s -> s.spaceId == it.first } }
                                            .take(if (read.spaceId != null) 1 else picks.size)
                                            .map { (space, level) ->
                                                AddMembership(spaceId = space, level = level)
                                            }
                                    else null,
                                ),
                            )
                        } ?: return@launch
                        // The current space at its chosen level, or null when there is none.
                        val here = read.spaceId?.let { here ->
                            AddMembership(
                                spaceId = here,
                                spaceName = read.spaceName,
                                level = shareHere.value,
                            )
                        }
                        // Memberships returned by makeAgent win; otherwise the current space
                        // alone, or an empty list.
                        val gives: List<AddMembership> = if (shares.isNotEmpty()) shares
                            else listOfNotNull(here)
                        // What it should do is saved before the agent counts as added.
                        var saved = purpose.value.trim().isEmpty()
                        // A blank purpose counts as saved and skips the call; otherwise saved
                        // becomes true only if the saveSoul block runs to its end.
                        if (!saved) {
                            guarded({ e ->
                                created.value = e.message
                                doors.keepOpen(
                                    "“${name.value.trim()}” was added, and saved what it should " +
                                        "do — Chief can’t check that it shows up, so look at its Files.",
                                )
                            }) {
                                // The untrimmed purpose is saved against the first returned
                                // share's handle, under its space id or "_me".
                                api.saveSoul(
                                    row.harness.computer,
                                    shares.first().handle,
                                    purpose.value,
                                    shares.first().spaceId ?: "_me",
                                )
                                saved = true
                            }
                        }
                        // A failed save stops here with the button enabled again, before anything
                        // is settled or closed.
                        if (!saved) {
                            making.value = false
                            return@launch
                        }
                        // Extra sharing runs only inside a space with more than one tick and
                        // passes the ticks after the first. If it fails a note shows, but the flow
                        // still settles and closes below.
                        if (read.spaceId != null && picks.size > 1) {
                            guarded({
                                created.value = "“${name.value.trim()}” was added. " +
                                    "Sharing with the other spaces didn't save: " +
                                    "${it.message} Try the rest from its page."
                                making.value = false
                            }) {
                                api.share(
                                    read.spaceId,
                                    shares.first().handle,
                                    picks.toList()
                                        .sortedBy { read.spaces.indexOfFirst { s -> s.spaceId == it.first } }
                                        .drop(1),
                                )
                            }
                        }
                        // The key joins the first share's handle with its space id or "_me", e.g.
                        // "agent:h1:_me". Place is the current space id or else the agent's page.
                        doors.settle(
                            ChatSettlement(
                                key = "agent:${shares.first().handle}:${shares.first().spaceId ?: "_me"}",
                                outcome = "ok",
                                line = "✓ ${name.value.trim()} is accepted to run on " +
                                    "${row.harness.name}, ready when you are.",
                                place = read.spaceId ?: "/agents/${shares.first().handle}",
                            ),
                        )
                        // Callers receive the memberships before the door closes.
                        doors.onDone(gives)
                        doors.close()
                    } else {
                        // Non-null here by the precondition, since harness is null.
                        val session = row.session!!
                        val result: AddMembership = guarded(
                            {
                                created.value = it.message
                                making.value = false
                            },
                        ) {
                            // Names the session from its key, the trimmed name and its computer,
                            // in the current space or in none.
                            api.nameSession(
                                AddNameSessionRequest(
                                    sessionKey = session.sessionKey,
                                    name = name.value.trim(),
                                    computer = session.computer,
                                    spaceId = read.spaceId,
                                ),
                            )
                        } ?: return@launch
                        // The chat line and place come from the returned membership's name and
                        // agent id.
                        doors.settle(
                            ChatSettlement(
                                key = "session:${session.sessionKey}",
                                outcome = "ok",
                                line = "✓ “${result.name}” is yours now — " +
                                    "open it any time from Runners.",
                                place = "/agents/${result.agentId}",
                            ),
                        )
                        doors.onDone(listOf(result))
                        doors.close()
                    }
                }
            },
            kind = ButtonKind.PRIMARY,
            enabled = !making.value,
            modifier = Modifier.fillMaxWidth(),
        ) {
            // The label uses the trimmed name, or "it" when that is empty. A harness always shows
            // Review setup, and inside a space with no name yet it reads Add it here.
            val n = name.value.trim().ifEmpty { "it" }
            ButtonText(
                when {
                    row.harness != null -> "Review setup"
                    read.spaceId != null -> "Add $n here"
                    else -> "Add $n"
                },
            )
        }
    }
}
