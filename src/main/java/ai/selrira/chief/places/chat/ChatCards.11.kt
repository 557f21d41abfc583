package ai.selrira.chief.places.chat

import ai.selrira.chief.client.places.Card
import ai.selrira.chief.client.places.PresentedSection
import ai.selrira.chief.theme.ButtonKind
import ai.selrira.chief.theme.ButtonText
import ai.selrira.chief.theme.Chief
import ai.selrira.chief.theme.ChiefButton
import ai.selrira.chief.theme.ChiefText
import ai.selrira.chief.theme.ChiefType
import ai.selrira.chief.theme.Tokens
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Renders a setup card: the optional quoted reason, the optional effect line, then the sections
 * and a toggle for the unchanged ones.
 */
@Composable
fun SetupPresented(card: Card) {
    val colors = Chief.colors
    // Changed and decision-bearing sections always show; the rest sit
    // behind the "Unchanged" toggle.
    val showAll = remember(card.id) { mutableStateOf(false) }
    val changed = card.presented.filter { it.state == "changed" || it.decisionBearing }
    // Matching is by part, so a section sharing a part with any changed section never lands in the
    // unchanged group.
    val unchanged = card.presented.filterNot { s -> changed.any { it.part == s.part } }
    // Changed sections keep their order and come first, with unchanged ones appended only while
    // expanded.
    val sections: List<PresentedSection> = changed + if (showAll.value) unchanged else emptyList()
    Column(verticalArrangement = Arrangement.spacedBy(Tokens.Space.s3)) {
        // Quoted reason with a vertical rule on its left.
        card.setupWhy?.takeIf { it.isNotBlank() }?.let { why ->
            Row(Modifier.height(IntrinsicSize.Min)) {
                // The row's IntrinsicSize.Min height lets this rule fill exactly the quote's
                // height.
                Box(
                    Modifier
                        .width(2.dp)
                        .fillMaxHeight()
                        .background(colors.lineStrong)
                )
                ChiefText(
                    why, ChiefType.quote, colors.textSecondary,
                    modifier = Modifier.padding(start = Tokens.Space.s3)
                )
            }
        }
        card.setupEffect?.let { effect ->
            ChiefText(effect, ChiefType.body, colors.text)
        }
        sections.forEach { s ->
            // When expanded, the collapse toggle sits above the first unchanged section.
            if (showAll.value && unchanged.isNotEmpty() && s.part == unchanged.first().part) {
                ChiefButton(
                    { showAll.value = false },
                    ButtonKind.QUIET,
                    true
                ) { ButtonText("Unchanged (${unchanged.size})") }
            }
            Column(verticalArrangement = Arrangement.spacedBy(Tokens.Space.s1)) {
                ChiefText(s.title, ChiefType.uiStrong, colors.text)
                s.before?.let { ChiefText("Now: $it", ChiefType.small, colors.textMuted) }
                // Each newline in after becomes its own text line, so an empty after still renders
                // one empty line.
                s.after.split("\n").forEach { ChiefText(it, ChiefType.body, colors.text) }
            }
        }
        // While collapsed the toggle sits after all sections, and while expanded it moves above
        // the first unchanged section.
        if (unchanged.isNotEmpty() && !showAll.value) {
            ChiefButton(
                { showAll.value = true },
                ButtonKind.QUIET,
                true
            ) { ButtonText("Unchanged (${unchanged.size})") }
        }
    }
}
