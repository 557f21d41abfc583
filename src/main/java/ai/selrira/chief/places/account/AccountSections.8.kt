/*
 * Renders a form where the person pastes a message id and asks the model whether they wrote it,
 * then shows the model's answer underneath. The typed id lives in local state, the check runs in a
 * coroutine from the remembered scope, and the result comes back through model.verdict, which this
 * composable reads on each recomposition.
 */
package ai.selrira.chief.places.account

import ai.selrira.chief.guard.rememberCoroutineScope
import ai.selrira.chief.theme.Chief
import ai.selrira.chief.theme.ChiefText
import ai.selrira.chief.theme.ChiefType
import ai.selrira.chief.theme.Tokens
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import kotlinx.coroutines.launch

// Lets the person check whether a message attributed to them was really theirs.
@Composable
fun VerifyRows(model: AccountModel) {
    val c = Chief.colors
    val scope = rememberCoroutineScope()
    // Starts empty, and remember keeps the typed text across recompositions.
    var messageId by remember { mutableStateOf("") }
    Column(verticalArrangement = Arrangement.spacedBy(Tokens.Space.s2)) {
        ChiefText(
            text = "Check a message said to be yours",
            style = ChiefType.ui.at(14.5f),
            color = c.text,
        )
        Caption("Paste a message's id to check whether you said it, as you.")
        // The id is copied into a local before launching, so the check uses the value as it was at
        // save time even if the field is edited while it runs.
        SaveField(
            "The message's id",
            messageId,
            { messageId = it },
            model.acting,
            action = "Check",
            onSave = {
                val text = messageId
                scope.launch { model.verify(text) }
            },
        )
        val verdict = model.verdict
        // While verdict is null, no result line is drawn.
        if (verdict != null) {
            ChiefText(
                text = verdict,
                style = ChiefType.ui.at(14f),
                color = c.text,
            )
        }
    }
}
