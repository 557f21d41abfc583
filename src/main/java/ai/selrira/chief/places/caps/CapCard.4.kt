package ai.selrira.chief.places.caps

import ai.selrira.chief.client.places.CapHandOver
import ai.selrira.chief.theme.ButtonKind
import ai.selrira.chief.theme.Chief
import ai.selrira.chief.theme.ChiefButton
import ai.selrira.chief.theme.ChiefIcon
import ai.selrira.chief.theme.ChiefIconView
import ai.selrira.chief.theme.ChiefText
import ai.selrira.chief.theme.ChiefType
import ai.selrira.chief.theme.Tokens
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.text.style.TextAlign

@Composable
fun OpenButton(url: String, modifier: Modifier) {
    // CompositionLocals can only be read during composition, so the handler is captured here
    // rather than inside the click lambda.
    val handler = LocalUriHandler.current
    ChiefButton(
        { openLink(handler, url) },
        ButtonKind.SECONDARY,
        true,
        true,
        modifier = modifier,
    ) { Text("Open") }
}

@Composable
fun ShareButton(title: String, handed: CapHandOver, modifier: Modifier) {
    // The context is read during composition, because the click lambda runs outside it.
    val context = LocalContext.current
    ChiefButton(
        { shareHandOver(title, handed, context) },
        ButtonKind.SECONDARY,
        true,
        true,
        modifier = modifier,
    ) { Text("Share") }
}

/** A small-label / strong-value row, with an optional timer below. */
@Composable
fun CapFact(fact: CapFactValue) {
    val colors = Chief.colors
    Column(
        verticalArrangement = Arrangement.spacedBy(Tokens.Space.s2),
        horizontalAlignment = Alignment.Start,
    ) {
        Row(
            horizontalArrangement = Arrangement.spacedBy(Tokens.Space.s3),
            verticalAlignment = Alignment.Top,
        ) {
            ChiefText(fact.label, ChiefType.Small, colors.textSecondary)
            // The weighted spacer takes all spare width, keeping the label at the start and
            // pushing the value to the end.
            Spacer(Modifier.weight(1f))
            // Values read end-aligned.
            ChiefText(
                fact.value,
                ChiefType.UiStrong.at(14f),
                colors.text,
                textAlign = TextAlign.End,
            )
        }
        // Time left, flagged as low below 0.125.
        fact.left?.let { left ->
            CapTimer(left, left < 0.125)
        }
    }
}

@Composable
fun CapVoidTile(icon: ChiefIcon, words: String) {
    val colors = Chief.colors
    // The icon and words are centred as one group inside a fixed square.
    Column(
        modifier = Modifier
            .size(QR_SIZE)
            .background(colors.sunken, RoundedCornerShape(Tokens.Radius.sm))
            .padding(Tokens.Space.s4),
        verticalArrangement = Arrangement.spacedBy(Tokens.Space.s2, Alignment.CenterVertically),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        ChiefIconView(icon, colors.textMuted, size = Tokens.Size.iconLarge)
        ChiefText(
            words,
            ChiefType.Small,
            colors.textMuted,
            textAlign = TextAlign.Center,
        )
    }
}
