package ai.selrira.chief.places.chat

import ai.selrira.chief.client.places.Card
import ai.selrira.chief.guard.clickable
import ai.selrira.chief.theme.ButtonKind
import ai.selrira.chief.theme.Chief
import ai.selrira.chief.theme.ChiefButton
import ai.selrira.chief.theme.ChiefField
import ai.selrira.chief.theme.ChiefText
import ai.selrira.chief.theme.ChiefType
import ai.selrira.chief.theme.Tokens
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch

/**
 * One draft as a mail card: the mail header (To / Subject), then the body.
 * Not editing: the first six lines of body text, with a tappable "Show the
 * whole draft" disclosure when the body is long. Editing: the body in a
 * `ChiefField`, with Send / Dismiss under it.
 *
 * `body`/`to`/`subject` come from the `ChatModel.drafts` preview when present,
 * falling back to the card's own fields otherwise.
 */
@Composable
fun DraftMail(card: Card, model: ChatModel, editing: Boolean, onEditingChange: (Boolean) -> Unit) {
    val c = Chief.colors
    val scope = model.scope
    val serverPreview = model.drafts[card.id]
    // Keyed on editing as well as the card, so every switch into or out of edit mode re-seeds the
    // text from the preview or card, and Dismiss drops unsent edits.
    var body by remember(editing, card.id) { mutableStateOf(serverPreview?.body ?: card.body.orEmpty()) }
    // Keyed on the card only, so the disclosure resets for a different card but survives edit
    // toggles.
    var expanded by remember(card.id) { mutableStateOf(false) }
    val shape = RoundedCornerShape(Tokens.Radius.md)
    Column(
        modifier = Modifier.fillMaxWidth().clip(shape).border(Tokens.Border.hairline, c.line, shape),
    ) {
        Column(
            modifier = Modifier.fillMaxWidth().background(c.subtle)
                .padding(horizontal = 14.dp, vertical = Tokens.Space.s3),
            verticalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            Row(horizontalArrangement = Arrangement.spacedBy(14.dp)) {
                // The fixed 56dp width lines up the To and Subject values.
                ChiefText("To", style = ChiefType.small, color = c.textMuted, modifier = Modifier.width(56.dp))
                ChiefText(
                    serverPreview?.to?.takeIf { it.isNotEmpty() } ?: "—",
                    style = ChiefType.small, color = c.text, maxLines = 1,
                )
            }
            Row(horizontalArrangement = Arrangement.spacedBy(14.dp)) {
                ChiefText("Subject", style = ChiefType.small, color = c.textMuted, modifier = Modifier.width(56.dp))
                ChiefText(
                    serverPreview?.subject?.takeIf { it.isNotEmpty() } ?: card.title,
                    style = ChiefType.small, color = c.text, maxLines = 1,
                )
            }
        }
        Box(Modifier.fillMaxWidth().height(Tokens.Border.hairline).background(c.line))
        Column(
            modifier = Modifier.fillMaxWidth().padding(14.dp),
            verticalArrangement = Arrangement.spacedBy(Tokens.Space.s2),
        ) {
            if (editing) {
                ChiefField(
                    value = body,
                    onValueChange = { body = it },
                    placeholder = "What the draft says",
                    modifier = Modifier.fillMaxWidth().heightIn(min = 140.dp),
                    false,
                )
                Row(
                    horizontalArrangement = Arrangement.spacedBy(Tokens.Space.s2),
                ) {
                    ChiefButton(
                        {
                            scope.launch {
                                // The button is disabled while the body is blank, so a blank
                                // body never goes. Edit mode closes once the edit is sent.
                                editDraft(model, card, body)
                                onEditingChange(false)
                            }
                        },
                        ButtonKind.SECONDARY,
                        true,
                        enabled = body.isNotBlank(),
                    ) {
                        ChiefText("Send", style = ChiefType.small, color = Chief.colors.text)
                    }
                    ChiefButton({ onEditingChange(false) }, ButtonKind.QUIET, true) {
                        ChiefText("Dismiss", style = ChiefType.small, color = Chief.colors.textMuted)
                    }
                }
            } else {
                ChiefText(
                    serverPreview?.body ?: card.body.orEmpty(),
                    style = ChiefType.body.at(15f).copy(line = 25f),
                    color = c.text,
                    maxLines = if (expanded) Int.MAX_VALUE else 6,
                )
                // The 320-character test is separate from the six-line clamp, so a short body with
                // many lines can be clipped with no disclosure. Once expanded there is no way to
                // collapse it.
                if (!expanded && (serverPreview?.body ?: card.body).orEmpty().length > 320) {
                    Box(
                        modifier = Modifier.clickable(role = Role.Button) { expanded = true },
                    ) {
                        ChiefText("Show the whole draft", style = ChiefType.small, color = c.accentText)
                    }
                }
            }
        }
    }
}
