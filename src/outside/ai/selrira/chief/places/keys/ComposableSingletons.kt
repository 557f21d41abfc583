/*
 * Keeps fixed composable lambdas as fields of nested objects, so each is built once and the same
 * instance is passed on every recomposition. None captures state: they only draw button labels, an
 * icon glyph or a chevron. Those with a RowScope receiver lay their content out in a row.
 */
package ai.selrira.chief.places.keys

import ai.selrira.chief.theme.ChiefIcon
import ai.selrira.chief.theme.ButtonText
import ai.selrira.chief.theme.ChiefIconView
import ai.selrira.chief.theme.ManageChevron
import ai.selrira.chief.theme.Tokens
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.LocalContentColor
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.rotate

internal object ComposableSingletons {
    object ConnectionsListKt {
        internal val lambda_1: @Composable RowScope.() -> Unit = { ButtonText("Try again") }
        internal val lambda_2: @Composable () -> Unit =
            { KeyGlyph(mark = KeyMark.Icon(ChiefIcon.LAPTOP)) }
        /**
         * The chevron is turned 180 degrees to point the other way. It takes LocalContentColor, so
         * it follows the colour of the button it sits in, and it comes ahead of the label.
         */
        internal val lambda_3: @Composable RowScope.() -> Unit = {
            ChiefIconView(
                icon = ChiefIcon.CHEVRON,
                tone = LocalContentColor.current,
                size = Tokens.Size.iconSmall,
                modifier = Modifier.rotate(180f),
            )
            ButtonText("Connections")
        }
        internal val lambda_4: @Composable () -> Unit =
            { KeyGlyph(mark = KeyMark.Icon(ChiefIcon.FOLDER)) }
        internal val lambda_5: @Composable () -> Unit = { ManageChevron() }
    }

    object KeyAssistantKt {
        /**
         * Draws the same content as ConnectionsListKt.lambda_3, but an edit to one does not reach
         * the other.
         */
        internal val lambda_1: @Composable RowScope.() -> Unit = {
            ChiefIconView(
                icon = ChiefIcon.CHEVRON,
                tone = LocalContentColor.current,
                size = Tokens.Size.iconSmall,
                modifier = Modifier.rotate(180f),
            )
            ButtonText("Connections")
        }
        internal val lambda_2: @Composable RowScope.() -> Unit = { ButtonText("Go on") }
        internal val lambda_3: @Composable RowScope.() -> Unit =
            { ButtonText("Go on on Chief's page") }
        internal val lambda_4: @Composable RowScope.() -> Unit = { ButtonText("Done") }
    }
}
