package ai.selrira.chief.places.caps

import ai.selrira.chief.client.places.TemplateConversation
import ai.selrira.chief.guard.rememberCoroutineScope
import ai.selrira.chief.guard.semantics
import ai.selrira.chief.theme.ButtonKind
import ai.selrira.chief.theme.Chief
import ai.selrira.chief.theme.ChiefButton
import ai.selrira.chief.theme.ChiefText
import ai.selrira.chief.theme.ChiefType
import ai.selrira.chief.theme.Eyebrow
import ai.selrira.chief.theme.Tokens
import ai.selrira.chief.theme.chiefCard
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.contentDescription
import kotlinx.coroutines.launch

@Composable
fun Summary(
    model: CapGalleryModel,
    conversation: TemplateConversation,
) {
    // With no key rows and no answers there is nothing to show, so no empty card is drawn.
    if (conversation.summaryKeys.isEmpty() && conversation.summaryAnswers.isEmpty()) return
    val c = Chief.colors
    val scope = rememberCoroutineScope()
    Column(
        modifier = Modifier.fillMaxWidth().chiefCard(c, true).padding(Tokens.Space.s3),
        verticalArrangement = Arrangement.spacedBy(Tokens.Space.s2),
    ) {
        Eyebrow("What I'll set up")
        // Key rows cannot be forgotten; answered lines can.
        conversation.summaryKeys.forEach { (title, value) -> SummaryRow(title, value, onForget = null) }
        conversation.summaryAnswers.forEach { line ->
            SummaryRow(line.ask, line.words, onForget = { scope.launch { editLine(model, line) } })
        }
        val left = conversation.left
        if (left > 0) {
            // Singular and plural differ: a count of 1 reads "One more question to go.", and 3
            // reads "3 more questions to go.". Zero or below shows no line.
            val more = if (left == 1) "One more question to go." else "$left more questions to go."
            ChiefText(more, ChiefType.small, c.textMuted)
        }
    }
}

@Composable
fun SummaryRow(title: String, value: String, onForget: (() -> Unit)?) {
    val c = Chief.colors
    Row(verticalAlignment = Alignment.CenterVertically) {
        // The weight gives the text the leftover width, keeping the button at the row's end.
        Column(Modifier.weight(1f)) {
            ChiefText(title, ChiefType.small, c.textSecondary)
            ChiefText(value, ChiefType.ui, c.text)
        }
        // The button appears only when a forget action is given. Naming the title in its
        // description lets screen readers tell apart several Forget buttons.
        onForget?.let {
            ChiefButton(
                it, ButtonKind.QUIET, true,
                modifier = Modifier.semantics { contentDescription = "Forget $title" },
            ) {
                ChiefText("Forget", ChiefType.small, Chief.colors.textSecondary)
            }
        }
    }
}
