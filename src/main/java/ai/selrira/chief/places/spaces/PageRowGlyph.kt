package ai.selrira.chief.places.spaces

import ai.selrira.chief.theme.Chief
import ai.selrira.chief.theme.ChiefIcon
import ai.selrira.chief.theme.ChiefIconView
import ai.selrira.chief.theme.Tokens
import androidx.compose.runtime.Composable

/** The small mark at the start of a settings row, by the row's kind. */
@Composable
fun PageRowGlyph(kind: String) {
    val icon = when (kind) {
        "chat" -> ChiefIcon.CHAT
        "agents" -> ChiefIcon.AGENT
        "memory" -> ChiefIcon.MEMORY
        "bell" -> ChiefIcon.BELL
        "access" -> ChiefIcon.KEY
        else -> ChiefIcon.LINK
    }
    ChiefIconView(icon, Chief.colors.textSecondary, Tokens.Size.iconSmall)
}
