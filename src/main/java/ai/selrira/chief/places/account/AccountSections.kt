/*
 * Shows parts of the account screen: a card for one person, listing their addresses with a Forget
 * button each and an inline field for adding another, plus a composable that draws nothing and
 * only runs effects against the same AccountModel. Button actions launch coroutines from a
 * composition-bound scope and call the model, and every button is disabled while model.acting is
 * true.
 */
package ai.selrira.chief.places.account

import ai.selrira.chief.client.places.MailLearning
import ai.selrira.chief.guard.LaunchedEffect
import ai.selrira.chief.guard.rememberCoroutineScope
import ai.selrira.chief.guard.semantics
import ai.selrira.chief.theme.ButtonKind
import ai.selrira.chief.theme.ButtonText
import ai.selrira.chief.theme.Chief
import ai.selrira.chief.theme.ChiefButton
import ai.selrira.chief.theme.ChiefText
import ai.selrira.chief.theme.ChiefType
import ai.selrira.chief.theme.Tokens
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch

/**
 * detail is shown only while the add field is open, below it, and a null detail shows nothing.
 */
@Composable fun LearningPerson(model: AccountModel, person: MailLearning.Person, detail: String?) {
    val colors = Chief.colors
    val scope = rememberCoroutineScope()
    // Both reset whenever a different person is shown.
    var adding by remember(person.key) { mutableStateOf(false) }
    var typed by remember(person.key) { mutableStateOf("") }
    Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
        ChiefText(person.name, ChiefType.uiStrong.at(14f), color = colors.text)
        Caption(person.line)
        // One row per known address, each with its own button.
        for (address in person.addresses) {
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(Tokens.Space.s3)
            ) {
                Box(Modifier.weight(1f)) { Caption(address) }
                // Forget acts on this row's address alone, and the content description names that
                // address so each button can be told apart by accessibility services.
                ChiefButton(
                    onClick = { scope.launch { model.forget(address, person) } },
                    kind = ButtonKind.QUIET,
                    true,
                    enabled = !model.acting,
                    modifier = Modifier.semantics { contentDescription = "Forget $address" },
                ) { ButtonText("Forget") }
            }
        }
        if (adding) {
            SaveField(
                label = "Their email",
                value = typed,
                onValueChange = { typed = it },
                busy = model.acting,
                keyboardType = KeyboardType.Email,
                onSave = {
                    scope.launch {
                        val address = typed.trim()
                        // The field is cleared and closed only when adopt returns true; on false
                        // the typed text and any detail caption stay so the entry can be
                        // corrected.
                        if (model.adopt(address, person)) {
                            typed = ""
                            adding = false
                        }
                    }
                },
            )
            detail?.let { Caption(it) }
        } else {
            // Its label comes from person.add rather than fixed text.
            ChiefButton(
                onClick = { adding = true },
                kind = ButtonKind.QUIET,
                true,
                enabled = !model.acting,
            ) { ButtonText(person.add) }
        }
    }
}
@Composable fun AccountReads(model: AccountModel, signOut: () -> Unit) {
    // Loads the account once per model.
    LaunchedEffect(model) { model.load() }
    // Once the account is deleted, sign out.
    LaunchedEffect(model.deleted) {
        // The effect also runs once on first composition, when deleted may still be false, so the
        // check keeps signOut from firing early.
        if (model.deleted) signOut()
    }
}
