package ai.selrira.chief.places.caps

import ai.selrira.chief.client.places.ConnectWay
import ai.selrira.chief.client.places.NeedState
import ai.selrira.chief.guard.KeyboardActions
import ai.selrira.chief.guard.rememberCoroutineScope
import ai.selrira.chief.theme.ButtonKind
import ai.selrira.chief.theme.Chief
import ai.selrira.chief.theme.ChiefButton
import ai.selrira.chief.theme.ChiefField
import ai.selrira.chief.theme.ChiefIcon
import ai.selrira.chief.theme.ChiefIconView
import ai.selrira.chief.theme.ButtonText
import ai.selrira.chief.theme.Tokens
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.LocalContentColor
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.ImeAction
import kotlinx.coroutines.launch

/**
 * Shows one need, either as a choice or as connect ways, with a free-text answer always available.
 */
@Composable
fun NeedStep(
    model: CapGalleryModel,
    state: NeedState,
    onConnect: (ConnectWay) -> Unit,
    onSay: (String) -> Unit,
) {
    val c = Chief.colors
    val scope = rememberCoroutineScope()
    // An open answer, reset whenever the need changes.
    var typed by remember(state.need) { mutableStateOf("") }

    // Trims before checking, so whitespace-only input never reaches the model. The keyboard Send
    // action calls this directly and skips the button's enabled check, so this check is the only
    // guard on that path.
    val submit: () -> Unit = {
        val words = typed.trim()
        if (words.isNotEmpty()) {
            // Clears the field before launching, so a repeated Send finds empty text and does not
            // send the same words twice.
            typed = ""
            // Sends against the need shown at tap time; typed text also resets whenever the need
            // changes.
            scope.launch { sendNeedWords(model, state, words) }
        }
    }

    // Drops a null ask or hint. When both are null, an empty line is shown.
    ChiefSays(listOfNotNull(state.ask, state.hint).joinToString(" "))

    model.conversation?.named?.let { CapsNote(NoteTone.INFO, it) }

    // Only the exact state "choose" lists options. Any other value shows the connect ways plus the
    // override.
    if (state.state == "choose") {
        // One button per option, with its service when it has one.
        state.options.forEach { choice ->
            ChiefButton(
                { scope.launch { actNeedKey(model, state, choice.keyId) } },
                ButtonKind.SECONDARY,
                true,
                enabled = !model.working,
            ) {
                // For example, words "Mail" with service "Work" reads "Mail · Work"; without a
                // service only the words show.
                ButtonText("${choice.words}${choice.service?.let { " · $it" } ?: ""}")
            }
        }
    } else {
        state.connect.forEach { way ->
            ChiefButton(
                { onConnect(way) },
                if (way.kind == "use") ButtonKind.PRIMARY else ButtonKind.SECONDARY,
                true,
                enabled = !model.working,
            ) {
                ChiefIconView(
                    ChiefIcon.KEY,
                    tint = LocalContentColor.current,
                    size = Tokens.Size.iconSmall,
                )
                ButtonText(way.label)
            }
        }
        ChiefButton(
            { scope.launch { rereadGallery(model) } },
            ButtonKind.QUIET,
            true,
            enabled = !model.working,
        ) {
            ButtonText("That one's taken care of")
        }
    }

    // The open exit stays on both step kinds.
    Row(
        horizontalArrangement = Arrangement.spacedBy(Tokens.Space.s2),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        ChiefField(
            value = typed,
            onValueChange = { typed = it },
            label = "Or say what to use, such as my Outlook calendar",
            modifier = Modifier.weight(1f),
            keyboardOptions = KeyboardOptions(imeAction = ImeAction.Send),
            keyboardActions = KeyboardActions(onSend = { submit() }),
        )
        ChiefButton(
            { submit() },
            ButtonKind.SECONDARY,
            true,
            enabled = typed.isNotBlank() && !model.working,
        ) {
            ButtonText("Say it")
        }
    }
}
