/*
 * Builds the first-run setup screen, which offers three ways to get Chief going: typing a
 * free-text request, tapping a preset example, or working through numbered step cards. SetChiefUp
 * holds the only state, a saveable draft, and gets its two dispatch callbacks from composition
 * locals. Typed text goes to sendChief, while example chips and each card's quoted phrase go to
 * askChief. StepCard is stateless and draws one step with two tappable targets. Callers must pass
 * one action per entry of FirstRunWords.STEP_LIST, in the same order, because cards are paired
 * with actions by index.
 */
package ai.selrira.chief.places.manage

import ai.selrira.chief.contract.pre
import ai.selrira.chief.guard.KeyboardActions
import ai.selrira.chief.guard.clickable
import ai.selrira.chief.guard.semantics
import ai.selrira.chief.shell.LocalAskChief
import ai.selrira.chief.shell.LocalSendChief
import ai.selrira.chief.theme.ButtonKind
import ai.selrira.chief.theme.Chief
import ai.selrira.chief.theme.ChiefButton
import ai.selrira.chief.theme.ChiefField
import ai.selrira.chief.theme.ChiefText
import ai.selrira.chief.theme.ChiefType
import ai.selrira.chief.theme.Eyebrow
import ai.selrira.chief.theme.Tokens.Space
import ai.selrira.chief.theme.chiefCard

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.withStyle

@Composable
fun SetChiefUp(steps: List<() -> Unit>) {
    // Each listed step needs its own action
    pre(steps.size == FirstRunWords.STEP_LIST.size) { "one action per step" }
    val c = Chief.colors
    val askChief = LocalAskChief.current
    val sendChief = LocalSendChief.current
    // rememberSaveable keeps the half-typed request across recomposition and saved-state
    // restoration, such as a rotation.
    var ask by rememberSaveable { mutableStateOf("") }
    // Used by both the Send button and the keyboard's send action, so both behave the same. It
    // trims the draft, does nothing if the result is empty, and clears the field before passing
    // the trimmed text to sendChief. For example, "  add my bank  " is sent as "add my bank".
    val send = {
        val prompt = ask.trim()
        if (prompt.isNotEmpty()) {
            ask = ""
            sendChief(prompt)
        }
    }
    Column(
        Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(Space.s4),
        horizontalAlignment = Alignment.Start,
    ) {
        Column(
            verticalArrangement = Arrangement.spacedBy(Space.s2),
            horizontalAlignment = Alignment.Start,
        ) {
            ChiefText(
                "Set Chief up",
                ChiefType.heading.at(24f),
                c.text,
                modifier = Modifier.semantics { heading() },
            )
            ChiefText(
                "Anything on these pages, your Chief can do for you. Say what you want in your own words, or do it step by step below.",
                ChiefType.small.at(14f),
                c.textSecondary,
            )
        }
        Column(
            Modifier.fillMaxWidth().chiefCard(c).padding(Space.s4),
            verticalArrangement = Arrangement.spacedBy(Space.s3),
            horizontalAlignment = Alignment.Start,
        ) {
            Row(
                Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(Space.s2),
            ) {
                ChiefField(
                    value = ask,
                    onValueChange = { ask = it.take(2000) },
                    modifier = Modifier.weight(1f).heightIn(min = ManageTouch),
                    singleLine = true,
                    keyboardOptions = KeyboardOptions(imeAction = ImeAction.Send),
                    keyboardActions = KeyboardActions(onSend = { send() }),
                    placeholder = "Tell Chief what to set up\u2026",
                    leading = { Text("\u2726") },
                    label = "Tell Chief what to set up",
                )
                // isNotBlank matches the trim check in send, so a draft of only spaces leaves the
                // button disabled rather than enabled with no effect.
                ChiefButton(send, ButtonKind.PRIMARY, true, enabled = ask.isNotBlank()) {
                    Text("Send")
                }
            }
            FlowRow(horizontalArrangement = Arrangement.spacedBy(Space.s2)) {
                // Each chip passes its example text unchanged to askChief and leaves the typed
                // draft as it is.
                FirstRunWords.EXAMPLES.forEach { idea ->
                    WayChip(idea, choose = { askChief(idea) })
                }
            }
            ChiefText(
                "Chief shows each step and asks before anything is shared or signed in. Nothing happens behind your back.",
                ChiefType.small.at(12.5f),
                c.textMuted,
            )
        }
        Eyebrow("Or step by step")
        // The card at position index gets steps[index] as its direct action. The size check at the
        // top keeps this index in range.
        FirstRunWords.STEP_LIST.forEachIndexed { index, it ->
            StepCard(it, steps[index], { askChief(it.say) })
        }
        Column(
            verticalArrangement = Arrangement.spacedBy(Space.s1),
            horizontalAlignment = Alignment.Start,
        ) {
            ManageWords.GLOSSARY.forEach { (term, meaning) ->
                Text(
                    buildAnnotatedString {
                        // The glossary term is bold in the primary text colour, and the meaning
                        // follows after a middle dot in the secondary colour.
                        withStyle(SpanStyle(color = c.text, fontWeight = FontWeight.SemiBold)) {
                            append(term)
                        }
                        append(" \u00b7 $meaning")
                    },
                    style = ChiefType.small.at(13.5f).text,
                    color = c.textSecondary,
                )
            }
        }
    }
}

/**
 * Renders one setup step. go runs the step directly, and say hands the step's preset phrase to
 * Chief.
 */
@Composable
fun StepCard(step: SetUpStep, go: () -> Unit, say: () -> Unit) {
    val c = Chief.colors
    Column(
        Modifier.fillMaxWidth().chiefCard(c).padding(Space.s4),
        verticalArrangement = Arrangement.spacedBy(Space.s1),
        horizontalAlignment = Alignment.Start,
    ) {
        ChiefText(step.number, ChiefType.label, c.textMuted)
        ChiefText(step.title, ChiefType.uiStrong.at(16f), c.text)
        ChiefText(step.what, ChiefType.small.at(13.5f), c.textSecondary)
        FlowRow(
            horizontalArrangement = Arrangement.spacedBy(Space.s3),
            verticalArrangement = Arrangement.Center,
        ) {
            // Each target has a minimum height of ManageTouch so it stays an adequate tap size.
            // Role.Button tells accessibility services it is a button.
            Box(
                Modifier.heightIn(min = ManageTouch).clickable(role = Role.Button, onClick = go),
                contentAlignment = Alignment.CenterStart,
            ) {
                // maxLines = 1 keeps the action label and its chevron on a single line.
                ChiefText(step.go + " \u203a", ChiefType.small, c.accentText, maxLines = 1)
            }
            Box(
                Modifier.heightIn(min = ManageTouch).clickable(role = Role.Button, onClick = say),
                contentAlignment = Alignment.CenterStart,
            ) {
                // The phrase is shown in curly quotes so the user sees the exact words that say
                // will send.
                ChiefText("or tell Chief: \u201c" + step.say + "\u201d", ChiefType.small, c.textSecondary)
            }
        }
    }
}
