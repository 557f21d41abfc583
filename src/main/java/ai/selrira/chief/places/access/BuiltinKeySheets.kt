/*
 * Collects the details for a built-in key (a machine, folders, the people it is for, an optional
 * "anyone signed in" switch and a lifetime in days) and shows a confirmation sheet before anything
 * is sent. Pressing "Turn on" only checks the fields through BuiltinKeyRequest.read; a valid
 * result goes into `reviewing`, and that opens BuiltinKeySheet. Confirming in the sheet closes it
 * and then starts the call to api.tools.makeBuiltinKey, wrapped in placeAttempt. A success fills
 * `made` and clears the inputs, and a failure fills `problem`. `making` keeps the button disabled
 * while a call is running, and the SHELL kind adds extra explanatory and warning text.
 */
package ai.selrira.chief.places.access

import ai.selrira.chief.client.ChiefApi
import ai.selrira.chief.client.places.BuiltinKeyKind
import ai.selrira.chief.client.places.BuiltinKeyMade
import ai.selrira.chief.client.places.BuiltinKeyRequest
import ai.selrira.chief.client.places.Machine
import ai.selrira.chief.client.places.makeBuiltinKey
import ai.selrira.chief.guard.ModalBottomSheet
import ai.selrira.chief.guard.rememberCoroutineScope
import ai.selrira.chief.guard.semantics
import ai.selrira.chief.places.PlaceRead
import ai.selrira.chief.places.placeAttempt
import ai.selrira.chief.places.chat.ChatNote
import ai.selrira.chief.places.chat.NoteTone
import ai.selrira.chief.theme.ButtonKind
import ai.selrira.chief.theme.ButtonText
import ai.selrira.chief.theme.Chief
import ai.selrira.chief.theme.ChiefButton
import ai.selrira.chief.theme.ChiefField
import ai.selrira.chief.theme.ChiefText
import ai.selrira.chief.theme.ChiefType
import ai.selrira.chief.theme.ManageChip
import ai.selrira.chief.theme.ManageChips
import ai.selrira.chief.theme.ManageSwitch
import ai.selrira.chief.theme.Tokens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch

@Composable
fun BuiltinKeyForm(api: ChiefApi, kind: BuiltinKeyKind, machines: List<Machine>) {
    val colors = Chief.colors
    val scope = rememberCoroutineScope()
    val clipboard = LocalClipboardManager.current
    // All form state is keyed on `kind`, so switching kinds starts a fresh form. singleOrNull
    // preselects a machine only when there is exactly one; with none or several, deviceId starts
    // null.
    var deviceId by remember(kind) { mutableStateOf<String?>(machines.singleOrNull()?.deviceId) }
    var folders by remember(kind) { mutableStateOf("") }
    var people by remember(kind) { mutableStateOf("") }
    var signedIn by remember(kind) { mutableStateOf(false) }
    var days by remember(kind) { mutableStateOf("") }
    // When this is non-null, the review sheet is shown. It holds the request exactly as it was
    // read when "Turn on" was pressed, so later edits to the fields do not change what gets sent.
    var reviewing by remember(kind) { mutableStateOf<BuiltinKeyRequest?>(null) }
    // True from the moment the sheet's confirm runs until the launched call finishes.
    var making by remember(kind) { mutableStateOf(false) }
    var problem by remember(kind) { mutableStateOf<String?>(null) }
    var made by remember(kind) { mutableStateOf<BuiltinKeyMade?>(null) }

    Column(
        Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(Tokens.Space.s3),
        horizontalAlignment = Alignment.Start,
    ) {
        if (kind == BuiltinKeyKind.SHELL) {
            // If deviceId is null or matches no listed machine, `machine` is null and the sentence
            // gets no machine suffix.
            val machine = machines.firstOrNull { it.deviceId == deviceId }
            val aboutMachine = machine?.let { " ${BuiltinKeyWords.shellOn(it.title)}" }.orEmpty()
            ChiefText(
                "A command line without your agent: someone you name asks to run a command, " +
                    "you see exactly what it is, and it runs on your machine as you.$aboutMachine",
                ChiefType.small, color = colors.textSecondary,
            )
            ChiefText(
                "It works only while you keep it on, there, in a terminal: chief shell on --folder /path.",
                ChiefType.small, color = colors.textSecondary,
            )
        } else {
            ChiefText(
                "Someone lists and reads in a folder you choose on one of your machines. " +
                    "It isn't read for your memory, and nothing else reaches it. Stopping it " +
                    "ends it at once.",
                ChiefType.small, color = colors.textSecondary,
            )
        }
        ChiefText("Machine", ChiefType.uiStrong.at(14f), color = colors.text)
        ManageChips(
            machines.map { machine ->
                val state = if (machine.isOnline) "" else " (offline)"
                // Offline machines can still be chosen; only their label changes, e.g. "Laptop
                // (offline)".
                ManageChip("${machine.title}$state", selected = machine.deviceId == deviceId) {
                    deviceId = machine.deviceId
                }
            },
        )
        // Longer input is cut off without notice: pasting 25000 characters keeps only the first
        // 20000.
        ChiefField(
            folders, { folders = it.take(20000) },
            if (kind == BuiltinKeyKind.SHELL) "Folders it starts in, each an absolute path, one a line"
            else "Folders, each an absolute path, one a line",
            Modifier.fillMaxWidth(), false,
        )
        // Input is capped at 4000 characters in the same way.
        ChiefField(
            people, { people = it.take(4000) },
            "Who it is for, by email, one a line", Modifier.fillMaxWidth(), false,
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email),
        )
        // The switch appears only for FOLDER. For SHELL, signedIn keeps its reset value of false,
        // because the state is re-created per kind.
        if (kind == BuiltinKeyKind.FOLDER) {
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                ChiefText(
                    "Or anyone signed in to Chief who has its link", ChiefType.small,
                    color = colors.text, modifier = Modifier.weight(1f),
                )
                ManageSwitch(signedIn, "Or anyone signed in to Chief who has its link") { signedIn = it }
            }
        }
        // Non-digits are dropped and at most four digits are kept, so typing "1a2b345" leaves
        // "1234". An empty value is passed on as-is to read().
        ChiefField(
            days, { typed -> days = typed.filter(Char::isDigit).take(4) },
            "Ends after how many days (empty: when you stop it)", Modifier.fillMaxWidth(),
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
        )
        // Shows either a validation message or a failed call's error, whichever was set last.
        problem?.let { ChatNote(it, NoteTone.WARN) }
        // The result stays on screen until the next confirm sets `made` back to null.
        made?.let { granted ->
            ChatNote(BuiltinKeyWords.made(granted.label), NoteTone.INFO)
            ChiefText(granted.url, ChiefType.small, color = colors.text)
            ChiefButton({ clipboard.setText(AnnotatedString(granted.url)) }, ButtonKind.SECONDARY, true) {
                ButtonText("Copy link")
            }
            // Any pastCeiling strings are joined with single spaces into one warning note.
            if (granted.pastCeiling.isNotEmpty()) {
                ChatNote(granted.pastCeiling.joinToString(" "), NoteTone.WARN)
            }
        }
        // This button never calls the server. It only validates and opens the review sheet, and
        // enabled = !making stops a second request from being reviewed while one is in flight.
        ChiefButton({
            when (val read = BuiltinKeyRequest.read(kind, deviceId, folders, people, signedIn, days)) {
                is BuiltinKeyRequest.Read.Wrong -> problem = read.words
                is BuiltinKeyRequest.Read.Ok -> {
                    // Clears an earlier validation or call error, so a stale warning doesn't sit
                    // next to the review.
                    problem = null
                    reviewing = read.request
                }
            }
        }, ButtonKind.SECONDARY, true, enabled = !making) {
            ButtonText(if (making) "Turning on…" else "Turn on")
        }
    }
    reviewing?.let { request ->
        BuiltinKeySheet(
            kind = request.kind,
            dismiss = { reviewing = null },
            make = {
                making = true
                made = null
                scope.launch {
                    try {
                        // placeAttempt reduces the call to Got or Failed, and the form reacts only
                        // to those two cases.
                        when (val result = placeAttempt { api.tools.makeBuiltinKey(request) }) {
                            is PlaceRead.Got -> {
                                made = result.got
                                // On success the inputs are cleared but deviceId is kept, so the
                                // next key targets the same machine by default.
                                folders = ""
                                people = ""
                                signedIn = false
                                days = ""
                            }
                            is PlaceRead.Failed -> problem = result.error.message
                        }
                    } finally {
                        // Runs on success, on failure and on a thrown error alike, so the button
                        // always becomes usable again.
                        making = false
                    }
                }
            },
        )
    }
}

/**
 * Modal review step for a built-in key: it shows a heading and bulleted lines chosen by `kind`,
 * plus a "Runs as you" caution for SHELL. The confirm button calls dismiss and then make; "Cancel"
 * and dismissing the sheet only call dismiss, so nothing is created unless confirm is pressed.
 */
@Composable
fun BuiltinKeySheet(
    kind: BuiltinKeyKind,
    dismiss: () -> Unit,
    make: () -> Unit,
) {
    val colors = Chief.colors
    ModalBottomSheet(
        onDismissRequest = dismiss,
        sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
        containerColor = colors.bg,
    ) {
        // Scrolls because the SHELL text can be taller than the screen, and navigationBarsPadding
        // keeps the bottom buttons clear of the system navigation bar.
        Column(
            Modifier.fillMaxWidth()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = Tokens.Space.s4)
                .navigationBarsPadding(),
            verticalArrangement = Arrangement.spacedBy(Tokens.Space.s3),
            horizontalAlignment = Alignment.Start,
        ) {
            ChiefText(
                BuiltinKeyWords.title(kind), ChiefType.uiStrong.at(19f),
                color = colors.text, modifier = Modifier.semantics { heading() },
            )
            // One shape is used for both background and border, so the fill and outline corners
            // line up.
            val danger = RoundedCornerShape(Tokens.Radius.md)
            Column(
                Modifier.fillMaxWidth()
                    .background(colors.warningSoft, danger)
                    .border(1.dp, colors.warning, danger)
                    .padding(Tokens.Space.s3),
                verticalArrangement = Arrangement.spacedBy(4.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                // Each line from BuiltinKeyWords.lines(kind) becomes its own bullet.
                BuiltinKeyWords.lines(kind).forEach { line ->
                    ChiefText("• $line", ChiefType.small.at(13.5f), color = colors.text)
                }
            }
            if (kind == BuiltinKeyKind.SHELL) {
                Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
                    ChiefText("Runs as you", ChiefType.uiStrong.at(14f), color = colors.warning)
                    ChiefText(
                        "A command reaches whatever that computer's user can, the switch file too. " +
                            "The terminal check keeps it from being turned on from afar, not by a program " +
                            "already on that computer, which can open a terminal of its own. Limits count " +
                            "commands, not what they do. A command can start something that outlives the kill. " +
                            "And someone in control of Chief's server could forge an approval: only the " +
                            "switch on the machine itself stops a run.",
                        ChiefType.small.at(13f), color = colors.textSecondary,
                    )
                }
            }
            // dismiss runs first, which in BuiltinKeyForm clears `reviewing` and closes the sheet;
            // make then starts the request using the request value captured in that form's lambda.
            ChiefButton({ dismiss(); make() }, ButtonKind.PRIMARY, modifier = Modifier.fillMaxWidth()) {
                ButtonText(BuiltinKeyWords.button(kind))
            }
            ChiefButton(dismiss, ButtonKind.SECONDARY, modifier = Modifier.fillMaxWidth()) {
                ButtonText("Cancel")
            }
            // Extra space at the bottom so the Cancel button doesn't sit flush against the sheet's
            // edge.
            Spacer(Modifier.height(Tokens.Space.s4))
        }
    }
}
