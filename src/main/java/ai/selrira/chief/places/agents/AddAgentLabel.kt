package ai.selrira.chief.places.agents

import ai.selrira.chief.places.PlaceIcon
import ai.selrira.chief.places.PlaceIconView
import ai.selrira.chief.theme.ButtonText
import ai.selrira.chief.theme.ChiefIcon
import ai.selrira.chief.theme.Tokens
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.LocalContentColor
import androidx.compose.runtime.Composable

/** Label for the "Add an agent" button: a [ChiefIcon.PLUS] glyph (drawn as a [PlaceIcon] at
 *  icon-small scale in the button's content colour) followed by the copy. */
val AddAgentLabel: @Composable RowScope.() -> Unit = {
    PlaceIconView(
        icon = PlaceIcon.of(ChiefIcon.PLUS),
        color = LocalContentColor.current,
        size = Tokens.Size.iconSmall,
    )
    ButtonText("Add an agent")
}
