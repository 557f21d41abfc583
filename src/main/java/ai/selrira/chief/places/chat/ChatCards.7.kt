package ai.selrira.chief.places.chat

import ai.selrira.chief.client.places.Card
import ai.selrira.chief.client.places.CardLesson
import ai.selrira.chief.contract.pre
import ai.selrira.chief.theme.ButtonKind
import ai.selrira.chief.theme.Chief
import ai.selrira.chief.theme.ChiefButton
import ai.selrira.chief.theme.ChiefField
import ai.selrira.chief.theme.ChiefType
import ai.selrira.chief.theme.Tokens
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch

/**
 * FlowRow needs ExperimentalLayoutApi. It wraps the buttons onto more rows when they do not fit
 * the width.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun LessonActions(card: Card, lesson: CardLesson, model: ChatModel, busy: Boolean, modifier: Modifier) {
    val scope = model.scope
    val t = Chief.colors

    // The prescription is editable: Edit opens the line field and Save commits the rewritten
    // line. The remember blocks key on card.id, so the state resets only when another card is shown.
    var editing by remember(card.id) { mutableStateOf(false) }
    // The draft is seeded through lesson.editable, the same as every keystroke, so the field never
    // holds text that editable would change.
    var line by remember(card.id) { mutableStateOf(lesson.editable(lesson.line)) }

    if (editing) {
        Column(modifier, verticalArrangement = Arrangement.spacedBy(Tokens.Space.s2),
            horizontalAlignment = Alignment.Start) {
            ChiefField(
                line,
                { line = lesson.editable(it) },
                placeholder = "Your line for all your agents",
                modifier = Modifier.fillMaxWidth(),
                label = "Your line for all your agents",
            )
            Row(verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.spacedBy(Tokens.Space.s2)) {
                // Save is enabled only for a non-blank line while not busy. It does not clear
                // editing, so the field stays open until Cancel or another card is shown.
                ChiefButton({ scope.launch { editLesson(model, card, line) } }, ButtonKind.PRIMARY, fullWidth = true,
                    enabled = line.isNotBlank() && !busy) {
                    Icon(Icons.Filled.Check, contentDescription = null, tint = Chief.colors.onAccent, modifier = Modifier.size(13.dp))
                    Box(Modifier.width(Tokens.Space.s1))
                    Text("Save", style = ChiefType.label.text)
                }
                // Cancel throws away the draft and returns to the buttons. It ignores busy, so the
                // user can always leave edit mode.
                ChiefButton({ line = lesson.editable(lesson.line); editing = false }, ButtonKind.QUIET, fullWidth = true) {
                    Text("Cancel", style = ChiefType.label.text)
                }
            }
        }
    } else {
        FlowRow(
            modifier,
            horizontalArrangement = Arrangement.spacedBy(Tokens.Space.s2),
            verticalArrangement = Arrangement.spacedBy(Tokens.Space.s2),
        ) {
            // Each button appears only if the lesson offers that action. If none are offered, the
            // row is empty.
            if (lesson.offers("accept")) {
                ChiefButton({ scope.launch { acceptLesson(model, card) } }, ButtonKind.PRIMARY, enabled = !busy) {
                    Icon(Icons.Filled.Check, contentDescription = null, tint = Chief.colors.onAccent, modifier = Modifier.size(13.dp))
                    Box(Modifier.width(Tokens.Space.s1))
                    Text("Yes, do this", style = ChiefType.label.text)
                }
            }
            if (lesson.offers("edit")) {
                // Reseeding from lesson.line before opening means a changed lesson for the same
                // card.id is picked up, not the draft remembered earlier.
                ChiefButton({ line = lesson.editable(lesson.line); editing = true }, ButtonKind.SECONDARY, enabled = !busy) {
                    Icon(Icons.Filled.Edit, contentDescription = null, tint = Chief.colors.text, modifier = Modifier.size(13.dp))
                    Box(Modifier.width(Tokens.Space.s1))
                    Text("Edit", style = ChiefType.label.text)
                }
            }
            if (lesson.offers("no")) {
                ChiefButton({ scope.launch { declineLesson(model, card) } }, ButtonKind.QUIET, enabled = !busy) {
                    Text("No, not now", style = ChiefType.label.text)
                }
            }
        }
    }
}

/** The actions of a kind that brings its own; disabled while [busy]. */
@Composable
fun OwnKindActions(card: Card, model: ChatModel, busy: Boolean, modifier: Modifier) {
    // Precondition: this is only called for kinds that bring their own actions.
    pre(CardKinds.owns(card)) { "a kind with actions of its own" }
    val lesson = card.lesson
    val quieter = card.quieter
    // A card with a lesson shows lesson actions even when it also has a quieter.
    if (lesson != null) {
        LessonActions(card, lesson, model, busy, modifier)
    } else if (quieter != null) {
        QuieterActions(card, quieter, model, busy, modifier)
    }
}
