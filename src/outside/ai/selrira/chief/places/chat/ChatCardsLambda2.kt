/*
 * Holds one composable row content, created once with the object, that draws a small send icon and
 * then the "Send" label.
 */
package ai.selrira.chief.places.chat

import ai.selrira.chief.theme.ChiefIcon
import ai.selrira.chief.theme.ButtonText
import ai.selrira.chief.theme.ChiefIconView
import ai.selrira.chief.theme.Tokens
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.LocalContentColor
import androidx.compose.runtime.Composable

internal object ChatCardsLambda2 {
    /**
     * The icon reads LocalContentColor at composition, so its tint follows whatever content color
     * the enclosing scope provides, and it sits before the text in the row.
     */
    val sendWithIconContent: @Composable RowScope.() -> Unit = { 
        ChiefIconView(icon = ChiefIcon.SEND, tint = LocalContentColor.current, size = Tokens.Size.iconSmall)
        ButtonText("Send")
    }
}
