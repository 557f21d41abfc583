package ai.selrira.chief.shell

import ai.selrira.chief.theme.ChiefType
import ai.selrira.chief.theme.ChiefText
import ai.selrira.chief.theme.Palette

import androidx.compose.runtime.Composable

/** An email address, in small muted type. */
@Composable
fun AccountEmail(email: String, palette: Palette) {
    // Unlike AccountDetails, no maxLines is given here.
    ChiefText(email, style = ChiefType.small, color = palette.textMuted)
}
