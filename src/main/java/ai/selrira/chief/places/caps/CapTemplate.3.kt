package ai.selrira.chief.places.caps

import ai.selrira.chief.client.places.CapLifetime
import ai.selrira.chief.client.places.TemplateAct
import ai.selrira.chief.client.places.TemplateConversation
import ai.selrira.chief.client.places.TemplateDraft
import ai.selrira.chief.guard.KeyboardActions
import ai.selrira.chief.guard.rememberCoroutineScope
import ai.selrira.chief.guard.semantics
import ai.selrira.chief.theme.ButtonKind
import ai.selrira.chief.theme.ButtonText
import ai.selrira.chief.theme.Chief
import ai.selrira.chief.theme.ChiefButton
import ai.selrira.chief.theme.ChiefField
import ai.selrira.chief.theme.ChiefIcon
import ai.selrira.chief.theme.ChiefIconView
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
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.LocalContentColor
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch

@Composable
fun DraftStep(
    model: CapGalleryModel,
    conversation: TemplateConversation,
    draft: TemplateDraft,
    onEvent: (String) -> Unit,
) {
    val palette = Chief.colors
    val scope = rememberCoroutineScope()
    // Both choices start over whenever a new version of the draft arrives.
    var lifetime by remember(draft.versionId) { mutableStateOf(CapLifetime.WEEK) }
    var more by remember(draft.versionId) { mutableStateOf("") }

    // With problems the draft offers no create, allow or lifetime controls; the only way forward
    // is the request field below, and only when conversation.model is set.
    if (draft.problems.isNotEmpty()) {
        ChiefSays(
            "Filled in with your answers, ${conversation.title} did not pass Chief's " +
                "checks: Chief's mistake, not yours. Change an answer, or tell me what " +
                "it should do.",
        )
        for (problem in draft.problems) CapsNote(NoteTone.DANGER, problem)
    } else {
        ChiefSays(
            if (draft.adapted) {
                "Here is ${conversation.title}, changed as you asked and checked. Nobody " +
                    "has it until you create it and share its link."
            } else {
                "That's everything. Here is ${conversation.title}, filled in with your " +
                    "answers and checked. Nobody has it until you create it and share its " +
                    "link."
            },
        )
        // The column is drawn only when there is something to put in it, so an empty one adds no
        // spacing.
        if (draft.changes != null || draft.uses != null) {
            Column(
                verticalArrangement = Arrangement.spacedBy(Tokens.Space.s1),
                horizontalAlignment = Alignment.Start,
            ) {
                draft.changes?.let {
                    ChiefText("What changed: $it", type = ChiefType.small, color = palette.text)
                }
                draft.uses?.let {
                    ChiefText(it, type = ChiefType.small, color = palette.textSecondary)
                }
            }
        }
        Column(
            modifier = Modifier.fillMaxWidth().chiefCard(palette).padding(Tokens.Space.s3),
            verticalArrangement = Arrangement.spacedBy(Tokens.Space.s2),
            horizontalAlignment = Alignment.Start,
        ) {
            ChiefText(draft.title, type = ChiefType.subheading, color = palette.text)
            draft.summary?.let {
                ChiefText(it, type = ChiefType.small, color = palette.textSecondary)
            }
            Eyebrow("Another agent will be able to")
            for (line in draft.does) {
                Row(
                    horizontalArrangement = Arrangement.spacedBy(Tokens.Space.s2),
                    verticalAlignment = Alignment.Top,
                ) {
                    // The row aligns to the top, so this 2dp offset lines the icon up with the
                    // first line of text.
                    ChiefIconView(
                        ChiefIcon.CHECK,
                        tint = palette.success,
                        size = Tokens.Size.iconSmall,
                        modifier = Modifier.padding(top = 2.dp),
                    )
                    // The weight lets long lines wrap beside the icon instead of pushing past the
                    // card edge.
                    ChiefText(line, type = ChiefType.small, color = palette.text, modifier = Modifier.weight(1f))
                }
            }
            for (line in draft.limits) {
                ChiefText(line, type = ChiefType.small, color = palette.textMuted)
            }
        }
        draft.missing?.let { CapsNote(NoteTone.WARNING, it) }
        for (allow in draft.allow) {
            // There is one button per entry in draft.allow; it and the create button are disabled
            // while model.working is true.
            ChiefButton(
                onClick = { scope.launch { model.signIn(allow.service, null, allow.extras)?.let(onEvent) } },
                kind = ButtonKind.SECONDARY,
                compact = true,
                enabled = !model.working,
            ) {
                ChiefIconView(ChiefIcon.LINK, tint = LocalContentColor.current, size = Tokens.Size.iconSmall)
                ButtonText(allow.label)
            }
        }
        ChiefText("For how long?", type = ChiefType.uiStrong, color = palette.text)
        Row(
            horizontalArrangement = Arrangement.spacedBy(Tokens.Space.s2),
            verticalAlignment = Alignment.Top,
        ) {
            // The labels follow this order, and the WEEK default is the middle one.
            for ((choice, label) in listOf(
                CapLifetime.DAY to "1 day",
                CapLifetime.WEEK to "1 week",
                CapLifetime.FOREVER to "Forever",
            )) {
                ChiefButton(
                    onClick = { lifetime = choice },
                    kind = if (lifetime == choice) {
                        ButtonKind.PRIMARY
                    } else {
                        ButtonKind.SECONDARY
                    },
                    compact = true,
                    modifier = Modifier.semantics { selected = lifetime == choice },
                ) { ButtonText(label) }
            }
        }
        // The lifetime chosen above is sent with this draft; it falls back to WEEK whenever a new
        // draft version arrives.
        ChiefButton(
            onClick = { scope.launch { model.create(draft, lifetime) } },
            kind = ButtonKind.PRIMARY,
            fullWidth = true,
            enabled = !model.working,
        ) { ButtonText("Create it") }
    }
    // This sits outside the problems branch, so a draft that failed its checks can still be
    // changed by request.
    if (conversation.model) {
        // The lambda reads `more` when it runs, so both the keyboard send and the button send the
        // text as typed at that moment.
        val send: () -> Unit = { scope.launch { model.act(TemplateAct.Beyond(more)) } }
        ChiefText("Anything else it should do?", type = ChiefType.uiStrong, color = palette.text)
        Row(
            horizontalArrangement = Arrangement.spacedBy(Tokens.Space.s2),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            ChiefField(
                value = more,
                onValueChange = { more = it },
                placeholder = "Such as: also send them a reminder the day before",
                modifier = Modifier.weight(1f),
                keyboardOptions = KeyboardOptions(imeAction = ImeAction.Send),
                keyboardActions = KeyboardActions(onSend = { send() }),
            )
            ChiefButton(
                onClick = { send() },
                kind = ButtonKind.SECONDARY,
                compact = true,
                enabled = more.isNotBlank() && !model.working,
            ) { ButtonText("Change it") }
        }
    }
}
