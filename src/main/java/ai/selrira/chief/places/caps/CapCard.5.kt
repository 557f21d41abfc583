package ai.selrira.chief.places.caps

import ai.selrira.chief.client.places.UseEvent
import ai.selrira.chief.contract.pre
import ai.selrira.chief.theme.Chief
import ai.selrira.chief.theme.ChiefIcon
import ai.selrira.chief.theme.ChiefIconView
import ai.selrira.chief.theme.ChiefText
import ai.selrira.chief.theme.ChiefType
import ai.selrira.chief.theme.Tokens
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/** Makes a toned note row: an icon in the tone's colour beside the words. */
@Composable
fun CapsNote(tone: NoteTone, words: String) {
    // Blank words fail this precondition, so an empty note is never drawn.
    pre(words.isNotBlank()) { "note words must not be blank" }
    val colors = Chief.colors
    val (fg, bg) = when (tone) {
        NoteTone.SUCCESS -> colors.success to colors.successSoft
        NoteTone.WARNING -> colors.warning to colors.warningSoft
        NoteTone.DANGER -> colors.danger to colors.dangerSoft
        NoteTone.INFO -> colors.info to colors.infoSoft
    }
    val icon = when (tone) {
        NoteTone.SUCCESS -> ChiefIcon.CHECK
        // WARNING and DANGER share the alert icon, so only the colour tells them apart.
        NoteTone.WARNING, NoteTone.DANGER -> ChiefIcon.ALERT
        NoteTone.INFO -> ChiefIcon.INFO
    }
    Row(
        Modifier
            .fillMaxWidth()
            .background(bg, RoundedCornerShape(Tokens.Radius.md))
            .padding(12.dp),
        horizontalArrangement = Arrangement.spacedBy(Tokens.Space.s2),
        verticalAlignment = Alignment.Top,
    ) {
        // The 1dp top inset, with the row aligned to the top, lines the 18dp icon up with the
        // first line of text.
        ChiefIconView(icon, fg, 18.dp, modifier = Modifier.padding(top = 1.dp))
        ChiefText(
            words,
            ChiefType.small,
            colors.text,
            modifier = Modifier.weight(1f),
        )
    }
}

/** Makes a reading line: a small spinner beside the words. */
@Composable
fun CapsReading(words: String) {
    val colors = Chief.colors
    // The 64dp minimum height holds even when the words are short.
    Row(
        Modifier.fillMaxWidth().heightIn(min = 64.dp),
        horizontalArrangement = Arrangement.spacedBy(Tokens.Space.s2),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        CircularProgressIndicator(
            Modifier.size(16.dp),
            color = colors.textSecondary,
            strokeWidth = 2.dp,
        )
        ChiefText(words, ChiefType.small, colors.textSecondary)
    }
}

/** Makes the card foot; made capabilities show their holder. */
@Composable
fun CardFoot(item: CapItem, provenance: List<UseEvent>?, words: String?) {
    val colors = Chief.colors
    // Only MADE items look up a holder, and a null provenance counts as empty; any other case
    // leaves holder null and falls back to an icon.
    val holder = if (item.kind == CapItem.Kind.MADE) CapsModel.holder(provenance.orEmpty()) else null
    Column(Modifier.fillMaxWidth().background(colors.subtle)) {
        Box(Modifier.fillMaxWidth().height(Tokens.Border.hairline).background(colors.line))
        Row(
            Modifier
                .fillMaxWidth()
                .padding(horizontal = Tokens.Space.s5, vertical = Tokens.Space.s3),
            horizontalArrangement = Arrangement.spacedBy(Tokens.Space.s3),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            if (holder != null) {
                CapsAvatars(holder, words)
            } else {
                // HELD shows a link icon; every other kind, including a MADE item whose holder
                // came back null, shows a person icon.
                ChiefIconView(
                    when (item.kind) { CapItem.Kind.HELD -> ChiefIcon.LINK; else -> ChiefIcon.PERSON },
                    colors.textMuted, 18.dp,
                )
            }
            // The weight gives the text the rest of the row's width, so it wraps to at most two
            // lines.
            ChiefText(
                footWords(item, holder, words),
                ChiefType.small,
                colors.textSecondary,
                modifier = Modifier.weight(1f),
                maxLines = 2,
            )
        }
    }
}
