/*
 * A free-text box where the user says what a space is for. The Draft it button trims that text and
 * launches describeSpace in the spaces model's scope, passing the name and about fields (blank
 * ones as null), the model's newSpaceFromChat value and org. The typed text is held with
 * rememberSaveable, and the button is off while the text is blank or the model is acting.
 */
package ai.selrira.chief.places.spaces

import ai.selrira.chief.places.chat.ChatModel
import ai.selrira.chief.theme.ButtonKind
import ai.selrira.chief.theme.ButtonText
import ai.selrira.chief.theme.Chief
import ai.selrira.chief.theme.ChiefButton
import ai.selrira.chief.theme.ChiefField
import ai.selrira.chief.theme.ChiefText
import ai.selrira.chief.theme.ChiefType
import ai.selrira.chief.theme.Tokens
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import kotlinx.coroutines.launch

/** Say what the space is for in your own words, and Chief drafts it for you to check. */
@Composable
fun DescribeBox(chat: ChatModel, name: String, about: String, org: String?) {
    val spaces = chat.spaces
    var said by rememberSaveable { mutableStateOf("") }
    Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(Tokens.Space.s2)) {
        ChiefText("Or tell Chief what it's for, and it drafts the space", ChiefType.small, Chief.colors.textSecondary)
        // Every edit keeps only the first 1000 characters, so a longer paste is cut there.
        ChiefField(said, { said = it.take(1000) }, "A project with Acme, for the launch", Modifier.fillMaxWidth(), singleLine = false)
        ChiefButton(
            {
                // The text is trimmed once, at tap time, so the launched call works on what was
                // typed then and not on later edits.
                val words = said.trim()
                // This runs in spaces.scope, not in a composition scope, so drafting continues if
                // this box leaves the screen.
                spaces.scope.launch {
                    // A blank field becomes null, not an empty string: "  " trims to "" and
                    // ifEmpty turns that into null.
                    describeSpace(spaces, words, name.trim().ifEmpty { null }, about.trim().ifEmpty { null }, spaces.newSpaceFromChat, org)
                }
            },
            ButtonKind.SECONDARY, true, enabled = said.isNotBlank() && !spaces.acting,
        ) { ButtonText("Draft it") }
    }
}
