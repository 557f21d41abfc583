/*
 * Shows a dialog for editing a message already sent in a chat thread, and draws it only while the
 * thread holds a sent edit. The edit's text, saving flag and error come from that edit, and every
 * action goes back to the thread. Typing calls changeSentEdit, saving launches saveSentEdit, and
 * cancel or dismiss calls showSentEdit(false). While a save runs, the field and most buttons are
 * disabled.
 */
package ai.selrira.chief.places.chat

import ai.selrira.chief.contract.Boundary
import ai.selrira.chief.guard.AlertDialog
import ai.selrira.chief.guard.TextButton
import ai.selrira.chief.guard.rememberCoroutineScope
import ai.selrira.chief.theme.Chief
import ai.selrira.chief.theme.ChiefText
import ai.selrira.chief.theme.ChiefType
import ai.selrira.chief.theme.Tokens
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch

@Composable
internal fun ChatSentMessageEditor(thread: ChatThread) {
    // With no edit open, nothing is drawn, so the dialog appears only once the thread sets
    // sentEdit.
    val edit = thread.sentEdit ?: return
    val colors = Chief.colors
    // Save is launched in this scope rather than run inside the click handler itself.
    val scope = rememberCoroutineScope()
    // ChatClipboard.copy takes this context to reach the clipboard.
    val context = LocalContext.current
    AlertDialog(
        onDismissRequest = { thread.showSentEdit(false) },
        title = { ChiefText("Edit message", ChiefType.subheading, colors.text) },
        text = {
            Column(
                verticalArrangement = Arrangement.spacedBy(Tokens.Space.s2),
                horizontalAlignment = Alignment.Start
            ) {
                ChiefText(
                    "Edits change the displayed message. Chief receives the original; send a follow-up to change the request.",
                    ChiefType.small,
                    colors.textSecondary
                )
                OutlinedTextField(
                    value = edit.text,
                    onValueChange = { next ->
                        // Failures inside the boundary end the current work instead of propagating
                        try {
                            thread.changeSentEdit(next)
                        } catch (e: Throwable) {
                            // Throwables the boundary does not contain are rethrown unchanged;
                            // only contained ones end the current work.
                            if (!Boundary.contains(e)) throw e
                            Boundary.workEnded()
                        }
                    },
                    modifier = Modifier
                        .fillMaxWidth()
                        .heightIn(min = 120.dp, max = 300.dp),
                    enabled = !edit.saving,
                    label = { Text(if (edit.saving) "Saving…" else "Message") }
                )
                // The error line appears under the field only while the edit carries one.
                edit.error?.let { ChiefText(it, ChiefType.small, colors.danger) }
                // Copies the edited text as it stands, including changes not yet saved, not the
                // sent original.
                TextButton(onClick = { ChatClipboard.copy(context, edit.text) }) {
                    Text("Copy full text")
                }
                // Sends the words the edit holds when tapped as a new message through the composer,
                // leaving the sent message as it is, and puts the edit away. Enabled only for words,
                // while the composer is empty and no save is running.
                TextButton(
                    onClick = {
                        thread.sentEdit?.let { thread.composer.send(it.text); thread.changeSentEdit(it.message.text) }
                        thread.showSentEdit(false)
                    },
                    enabled = !edit.saving && edit.text.isNotBlank() && thread.composer.composerIsEmpty
                ) {
                    // Before hiding the dialog, this click also sets the edit's text back to the
                    // sent message's own text.
                    Text("Send as follow-up")
                }
                // Unlike save and follow-up, this stays enabled for blank text and is disabled
                // only while saving.
                TextButton(
                    onClick = thread::revealFullSentMessage,
                    enabled = !edit.saving
                ) {
                    Text("Reveal full")
                }
            }
        },
        confirmButton = {
            TextButton(
                onClick = { scope.launch { thread.saveSentEdit() } },
                enabled = !edit.saving && edit.text.isNotBlank()
            ) {
                // Save needs non-blank text, so an edit cannot reduce a message to whitespace.
                Text(if (edit.saving) "Saving…" else "Save edit")
            }
        },
        dismissButton = {
            TextButton(
                onClick = { thread.showSentEdit(false) }
            ) { Text("Cancel") }
        },
        containerColor = colors.surface
    )
}
