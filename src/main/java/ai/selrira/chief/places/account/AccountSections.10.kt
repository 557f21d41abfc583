/*
 * Renders the account deletion area as a two-step flow. A first button opens a confirmation field,
 * and the final delete runs in a coroutine only once the typed text passes emailMatches. Two
 * pieces of local state track whether confirmation is open and what has been typed, and Cancel
 * resets both. Caption supplies the small secondary text used for the warning.
 */
package ai.selrira.chief.places.account

import ai.selrira.chief.guard.rememberCoroutineScope
import ai.selrira.chief.theme.ButtonKind
import ai.selrira.chief.theme.Chief
import ai.selrira.chief.theme.ChiefButton
import ai.selrira.chief.theme.ChiefField
import ai.selrira.chief.theme.ChiefText
import ai.selrira.chief.theme.ChiefType
import ai.selrira.chief.theme.Tokens
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import kotlinx.coroutines.launch

/**
 * The delete area. It is never a bare button: the account is deleted only after the
 * account's email has been typed to confirm.
 */
@Composable
fun DeleteSection(model: AccountModel, email: String?, modifier: Modifier = Modifier) {
    // The scope lets the delete button's click handler launch deleteAccount, so the work runs
    // outside composition.
    val scope = rememberCoroutineScope()
    // Remembered across recompositions: false shows the single "Delete account" button, true shows
    // the confirmation field with its two buttons.
    var deleting by remember { mutableStateOf(false) }
    var confirm by remember { mutableStateOf("") }

    Section("Delete your account", modifier) {
        AreaNotice(model, AccountArea.DELETE)
        Caption("Your connections are removed, every cap you made is revoked, your agents are signed out, and your memory is erased. This can't be undone.")
        if (deleting) {
            // When email is null the label falls back to a generic prompt, but the delete button
            // can then never enable, since emailMatches rejects a null email.
            ChiefField(confirm, { confirm = it }, label = "Type ${email ?: "your email"} to confirm", modifier = Modifier.fillMaxWidth(), keyboardOptions = KeyboardOptions(autoCorrectEnabled = false, keyboardType = KeyboardType.Email))
            Row(horizontalArrangement = Arrangement.spacedBy(Tokens.Space.s2), verticalAlignment = Alignment.Top) {
                ChiefButton(
                    { scope.launch { deleteAccount(model, confirm) } },
                    ButtonKind.DANGER,
                    true,
                    // The email match gates the action itself: the button is dead until the
                    // typed address is right, not merely discouraged.
                    enabled = !model.acting && emailMatches(confirm, email),
                ) {
                    ChiefText("Delete everything")
                }
                ChiefButton(
                    {
                        // Clearing the typed text here means reopening the confirmation always
                        // starts from an empty field.
                        deleting = false
                        confirm = ""
                    },
                    ButtonKind.QUIET,
                    true,
                ) {
                    ChiefText("Cancel")
                }
            }
        } else {
            ChiefButton(
                { deleting = true },
                ButtonKind.DANGER,
                true,
            ) {
                ChiefText("Delete account")
            }
        }
    }
}

/**
 * Whether the typed text matches the account's email, ignoring case and surrounding
 * blanks. A missing or blank email never matches.
 */
fun emailMatches(typed: String, email: String?): Boolean {
    if (email.isNullOrBlank()) return false
    // Only surrounding blanks and letter case are ignored, so added spaces or different capitals
    // still match, while a missing or extra inner character does not.
    return typed.trim().equals(email.trim(), ignoreCase = true)
}

/** The delete button's work: edge spaces are dropped only for the model; the field keeps what was typed. */
private suspend fun deleteAccount(model: AccountModel, confirm: String) = model.delete(confirm.trim())

/**
 * A line of small secondary text.
 */
@Composable
fun Caption(text: String) {
    // Fixes the small type at 13 and the secondary colour, so callers pass only the text.
    ChiefText(text, ChiefType.small.at(13f), Chief.colors.textSecondary)
}
