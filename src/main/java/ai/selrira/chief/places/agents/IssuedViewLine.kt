/*
 * Shows one command string as a full-width monospace line on a rounded, surface-colored box, using
 * the caller's palette and shared spacing and radius tokens.
 */
package ai.selrira.chief.places.agents

import ai.selrira.chief.theme.ChiefText
import ai.selrira.chief.theme.ChiefType
import ai.selrira.chief.theme.Palette
import ai.selrira.chief.theme.Tokens
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

@Composable
fun issuedViewLine(command: String, colors: Palette) {
    // Background comes before padding in the modifier chain, so the padding falls inside the
    // colored box and the text sits inset from its edges.
    ChiefText(
        command, style = ChiefType.mono, color = colors.text,
        modifier = Modifier.fillMaxWidth().background(colors.surface, RoundedCornerShape(Tokens.Radius.md)).padding(Tokens.Space.s3),
    )
}
