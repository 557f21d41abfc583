package ai.selrira.chief.places.spaces

import ai.selrira.chief.client.places.Contact
import ai.selrira.chief.client.places.SpaceDetail
import ai.selrira.chief.client.places.SpaceLogLine
import ai.selrira.chief.client.places.SpaceShareLink
import ai.selrira.chief.places.chat.ChatModel
import ai.selrira.chief.shell.Place
import ai.selrira.chief.theme.ButtonKind
import ai.selrira.chief.theme.Chief
import ai.selrira.chief.theme.ChiefButton
import ai.selrira.chief.theme.ChiefField
import ai.selrira.chief.theme.ChiefSheet
import ai.selrira.chief.theme.ChiefText
import ai.selrira.chief.theme.ChiefType
import ai.selrira.chief.theme.Tokens
import android.content.Context
import android.content.Intent
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardActionScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.text.AnnotatedString
import kotlinx.coroutines.launch

private fun shareCopyAndMark(clipboard: ClipboardManager, link: String, copied: MutableState<Boolean>) {
    clipboard.setText(AnnotatedString(link))
    // The copied flag is set only after the clipboard write and is never reset here.
    copied.value = true
}

private fun shareStop(change: (SpacesModel.ShareChange) -> Unit) {
    change(SpacesModel.ShareChange.Stop)
}

// Letting someone in is held with Undo before it is sent.
private fun shareLetIn(model: SpacesModel, person: SpaceShareLink.Person, spaceId: String) {
    model.holds.hold("Let ${person.name} in", listOf("asks:${person.id}")) {
        model.letIn(spaceId, person)
    }
}

private fun shareDecide(change: (SpacesModel.ShareChange) -> Unit, person: SpaceShareLink.Person) {
    change(SpacesModel.ShareChange.Decide(person, false))
}

private fun shareMake(change: (SpacesModel.ShareChange) -> Unit) {
    change(SpacesModel.ShareChange.Make)
}

private fun logShare(ctx: Context, s: SpaceDetail, lines: List<SpaceLogLine>) {
    // The CSV goes in the message text rather than as an attached file.
    val i = Intent(Intent.ACTION_SEND).apply {
        type = "text/csv"
        putExtra(Intent.EXTRA_SUBJECT, "${s.name} log")
        putExtra(Intent.EXTRA_TEXT, SpaceLogLine.csv(lines))
    }
    ctx.startActivity(Intent.createChooser(i, "${s.name} log"))
}

@Composable
fun Decide(
    spaces: SpacesModel,
    title: String,
    subtitle: String,
    close: () -> Unit,
    approve: suspend () -> Unit,
    deny: suspend (String?) -> Unit,
    body: @Composable () -> Unit,
) {
    val colors = Chief.colors
    // The reason is remembered per title, so opening the sheet for another request starts with an
    // empty field.
    var reason by remember(title) { mutableStateOf("") }
    ChiefSheet(title, subtitle, close) {
        Column(
            modifier = Modifier.padding(horizontal = Tokens.Space.s5),
            verticalArrangement = Arrangement.spacedBy(Tokens.Space.s3),
        ) {
            body()
            // Input past 500 characters is cut to the first 500, so a long paste is silently
            // shortened.
            ChiefField(
                value = reason,
                onValue = { reason = it.take(500) },
                label = "Why not (they see this)",
                modifier = Modifier.fillMaxWidth(),
            )
            // Both buttons stay disabled while the model reports it is acting, so a second
            // decision cannot start mid-request.
            Row(horizontalArrangement = Arrangement.spacedBy(Tokens.Space.s2)) {
                // The sheet closes before the hold starts, and only the approval goes through the
                // Undo hold.
                ChiefButton(
                    onClick = {
                        close()
                        spaces.holds.hold("Approved $title") { approve() }
                    },
                    enabled = !spaces.acting,
                ) { ChiefText("Approve") }
                // Deny is launched at once with no Undo hold, unlike Approve.
                ChiefButton(
                    onClick = {
                        // An empty reason is sent as no reason.
                        val trimmed = reason.trim()
                        val why = if (trimmed.length <= 0) null else trimmed
                        close()
                        spaces.scope.launch { deny(why) }
                    },
                    kind = ButtonKind.SECONDARY,
                    enabled = !spaces.acting,
                ) { ChiefText("Deny") }
            }
            ChiefText("Approve gives access, so it waits 8 seconds with Undo.", ChiefType.small, colors.textMuted)
        }
    }
}

private fun labelledWords() = "a label and its words"

private fun discussionLineWords() = "words"

private fun discussionOpen(chats: ChatModel, spaceId: String, spaceName: String, onOpen: (Place) -> Unit) {
    // The chat model is pointed at the space before switching place.
    chats.openSpace(spaceId, spaceName)
    onOpen(Place.CONVERSATIONS)
}

private fun discussionDescription(waiting: Int, name: String, labels: String, sem: SemanticsPropertyReceiver) {
    // The waiting count is spoken only when above zero: 3 gives "Name, labels, 3 waiting", while 0
    // gives "Name, labels".
    sem.contentDescription = if (waiting > 0) "$name, $labels, $waiting waiting" else "$name, $labels"
}

private fun shareWordsDefault() = "words"

// Only an address with an @ is sent; the field is cleared once it is.
private fun inviteSend(model: SpacesModel, query: MutableState<String>, spaceId: String) {
    val email = query.value.trim()
    // The only check is for an @. The text is trimmed first, so "  a@b " sends "a@b".
    if (email.contains("@")) {
        // The field is cleared before the invite runs, so it stays empty even if the invite fails.
        query.value = ""
        model.scope.launch { model.invite(spaceId, email) }
    }
}

private fun inviteSetQuery(query: MutableState<String>, text: String) {
    query.value = text
}

private fun KeyboardActionScope.inviteDone(send: () -> Unit) {
    send()
}

private fun inviteSendClick(send: () -> Unit) {
    send()
}

private fun inviteSetName(name: MutableState<String>, text: String) {
    name.value = text
}

private fun inviteContact(model: SpacesModel, contact: Contact, spaceId: String) {
    model.scope.launch { model.inviteContact(contact, spaceId) }
}
