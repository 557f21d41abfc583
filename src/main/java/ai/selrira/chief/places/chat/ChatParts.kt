package ai.selrira.chief.places.chat

import androidx.compose.ui.semantics.contentDescription
import ai.selrira.chief.contract.Drawing
import ai.selrira.chief.guard.semantics
import ai.selrira.chief.theme.Family
import ai.selrira.chief.theme.Tokens
import ai.selrira.chief.theme.TypeStyle
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentWidth
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp


// One row of the conversation: a leading face column, then a column holding the optional `words`
// above the `content`.
//
// The face column's width comes from `Drawing.pre`, kept within `24..40.dp`. The face itself is only
// drawn when `words` is given; without words, `contentDescription` (if any) labels the content.
@Composable
internal fun ChatRow(
    face: @Composable () -> Unit,
    words: (@Composable () -> Unit)?,
    contentDescription: String? = null,
    content: @Composable () -> Unit,
) {
    // The default CHAT_FACE of 32.dp already lies inside the 24..40.dp range.
    val faceSize = Drawing.pre(CHAT_FACE, 24.dp..40.dp) { "a chat face is 24 to 40 dp" }
    Row(
        Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(CHAT_GAP),
        verticalAlignment = Alignment.Top,
    ) {
        // This column keeps its width even when no face is drawn, so rows without words still line
        // up with rows that have one.
        Box(Modifier.width(faceSize), contentAlignment = Alignment.TopStart) {
            if (words != null) {
                // Unbounded wrapping lets the face keep its own width and spill past a narrower
                // column instead of being squeezed.
                Box(
                    Modifier.wrapContentWidth(Alignment.Start, unbounded = true),
                    contentAlignment = Alignment.TopStart,
                ) { face() }
            }
        }
        // The weight gives this column all the width left after the face column and the gap.
        Column(
            Modifier.weight(1f),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            if (words != null) words()
            // Words take precedence, so contentDescription is ignored whenever words are given.
            val contentModifier = when {
                // This top gap matches the S1 spacing between content items.
                words != null -> Modifier.padding(top = Tokens.Space.S1)
                contentDescription != null -> Modifier.semantics {
                    this.contentDescription = contentDescription
                }
                else -> Modifier
            }
            Column(
                contentModifier,
                verticalArrangement = Arrangement.spacedBy(Tokens.Space.S1),
                horizontalAlignment = Alignment.Start,
            ) { content() }
        }
    }
}
