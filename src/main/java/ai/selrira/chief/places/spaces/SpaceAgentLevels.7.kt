package ai.selrira.chief.places.spaces

import ai.selrira.chief.guard.Switch
import ai.selrira.chief.guard.semantics
import ai.selrira.chief.theme.ButtonKind
import ai.selrira.chief.theme.ButtonText
import ai.selrira.chief.theme.Chief
import ai.selrira.chief.theme.ChiefButton
import ai.selrira.chief.theme.ChiefField
import ai.selrira.chief.theme.ChiefText
import ai.selrira.chief.theme.ChiefType
import ai.selrira.chief.theme.Tokens.Radius
import ai.selrira.chief.theme.Tokens.Size
import ai.selrira.chief.theme.Tokens.Space
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.SwitchDefaults
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import java.time.LocalDate

@Composable
fun OwnHandsBox(words: OwnHandsWords) {
    val c = Chief.colors
    val shape = RoundedCornerShape(Radius.md)
    Column(
        Modifier
            .fillMaxWidth()
            .background(c.warningSoft, shape)
            .border(1.dp, c.warning, shape)
            .padding(Space.s3),
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        ChiefText(words.title, ChiefType.uiStrong.at(14.5f), c.text)
        ChiefText(words.will, ChiefType.uiStrong.at(13.5f), c.text)
        // An empty list shows only its heading.
        words.willLines.forEach { line -> ChiefText("• $line", ChiefType.small.at(13.5f), c.text) }
        // With 4.dp spacing on both sides, the gap before the second list is 4 + 4 + 4 = 12.dp.
        Spacer(Modifier.height(4.dp))
        ChiefText("They will not be able to", ChiefType.uiStrong.at(13.5f), c.text)
        words.wontLines.forEach { line -> ChiefText("• $line", ChiefType.small.at(13.5f), c.text) }
    }
}

@Composable
fun OwnHandsInPlace(words: OwnHandsWords, back: () -> Unit, allow: () -> Unit) {
    val c = Chief.colors
    Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(Space.s3)) {
        ChiefButton(back, ButtonKind.QUIET, true) { ButtonText("Back") }
        ChiefText(
            "Only you can give this. If an agent asked for it, it sent you here.",
            ChiefType.small.at(13.5f), c.textSecondary,
        )
        OwnHandsBox(words)
        ChiefText(
            "Every run says who asked and shows in your Stream. Pause my agents here stops it at once.",
            ChiefType.small.at(13f), c.textMuted,
        )
        ChiefButton(allow, ButtonKind.PRIMARY, fillWidth = true) {
            ButtonText("I understand \u2014 let it ask me each time")
        }
    }
}

@Composable
fun RunSettings(
    runs: String, setRuns: (String) -> Unit,
    askFirst: Boolean, setAsksFirst: (Boolean) -> Unit,
    dated: Boolean, setDated: (Boolean) -> Unit,
    until: LocalDate?, pickDate: () -> Unit,
) {
    val c = Chief.colors
    SpaceSectionLabel("Runs an hour")
    // The value stays raw text: the Number keyboard limits the keys offered, but "" or other input
    // still goes to setRuns unchanged. Placeholder "3" only shows while the field is empty and is
    // never the value.
    ChiefField(
        value = runs, onChange = setRuns, label = "Runs an hour", placeholder = "3",
        modifier = Modifier.fillMaxWidth(),
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
    )
    // The minimum height keeps the whole row at least Size.target tall, so the switch has a
    // full-size touch area even with one line of text.
    Row(Modifier.fillMaxWidth().heightIn(min = Size.target), verticalAlignment = Alignment.CenterVertically) {
        ChiefText("Ask me before each run", ChiefType.ui, c.text, Modifier.weight(1f))
        Switch(
            askFirst, setAsksFirst,
            Modifier.semantics { contentDescription = "Ask me before each run" },
            colors = SwitchDefaults.colors(checkedThumbColor = c.onAccent, checkedTrackColor = c.accent),
        )
    }

    SpaceSectionLabel("How long")
    ChoiceRow("Until you stop it", null, selected = !dated) { setDated(false) }
    ChoiceRow("Until a date", null, selected = dated) { setDated(true) }
    // Choosing "Until you stop it" hides the button but leaves until as it was; nothing here
    // clears it.
    if (dated) {
        ChiefButton(pickDate, ButtonKind.SECONDARY, true) {
            // LocalDate.toString gives the ISO-8601 yyyy-MM-dd form.
            ButtonText(until?.toString() ?: "Choose a date")
        }
    }
}
