package ai.selrira.chief.places.agents

import ai.selrira.chief.places.PlaceIcon
import ai.selrira.chief.places.PlaceIconView
import ai.selrira.chief.theme.ButtonText
import ai.selrira.chief.theme.ChiefIcon
import ai.selrira.chief.theme.Tokens
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.LocalContentColor
import androidx.compose.runtime.Composable

/**
 * Label for the "Add a computer or server" button: the [ChiefIcon.PLUS] glyph drawn at
 * icon-small scale in the button's content colour, followed by the copy.
 */
val AddComputerLabel: @Composable RowScope.() -> Unit = {
    PlaceIconView(
        icon = PlaceIcon.of(ChiefIcon.PLUS),
        color = LocalContentColor.current,
        size = Tokens.Size.iconSmall,
    )
    ButtonText("Add a computer or server")
}
