package ai.selrira.chief.places.chat

import ai.selrira.chief.guard.clickable
import ai.selrira.chief.guard.semantics
import ai.selrira.chief.places.spaces.SpaceDiscussionRef
import ai.selrira.chief.places.spaces.catchUpWords
import ai.selrira.chief.theme.Chief
import ai.selrira.chief.theme.ChiefText
import ai.selrira.chief.theme.ChiefType
import ai.selrira.chief.theme.Tokens
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription

/**
 * Draws a rule ending in "New", plus a catch-up action for the discussion when ref is given.
 */
@Composable
fun ChatNewLine(model: ChatModel, ref: SpaceDiscussionRef?) {
    val colors = Chief.colors
    val type = ChiefType
    Row(
        Modifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(Tokens.Space.s2),
    ) {
        // The rule and the word read as one thing.
        Row(
            Modifier.weight(1f).semantics(mergeDescendants = true) {},
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(Tokens.Space.s2),
        ) {
            // Weight makes the rule take whatever width "New" and the catch-up label leave, so it
            // shortens once the label appears.
            Box(
                Modifier.weight(1f)
                    .height(Tokens.Border.hairline)
                    .background(colors.accent),
            )
            ChiefText("New", type.small.at(12f), color = colors.accentText, maxLines = 1)
        }
        // With no ref there is nothing to catch up on, so only the rule and "New" show.
        if (ref != null) {
            ChiefText("·", type.small.at(12f), color = colors.textMuted, maxLines = 1)
            // Computed once so the visible label and the spoken description always match.
            val words = catchUpWords(model, ref)
            // Tappable catch-up label, disabled while a catch-up is running.
            Box(
                Modifier.heightIn(min = TOUCH)
                    .clickable(
                        enabled = model.catchingUp == null,
                        role = Role.Button,
                        onClick = { model.catchUp(ref) },
                    )
                    .semantics {
                        contentDescription = words
                    },
                contentAlignment = Alignment.CenterStart,
            ) {
                ChiefText(words, type.uiStrong.at(12.5f), color = colors.accentText, maxLines = 1)
            }
        }
    }
}
