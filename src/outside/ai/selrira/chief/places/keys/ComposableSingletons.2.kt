/*
 * Holds stateless composable lambdas that the keys screens pass as slot content, so each use
 * reuses one instance instead of building a new lambda. Nested objects group them by the screen
 * file that uses them. RowScope lambdas fill button rows, mostly with ButtonText labels. The plain
 * lambdas draw either a 32.dp KeyGlyph or a ManageChevron. No values are mutable and no call order
 * is needed.
 */
package ai.selrira.chief.places.keys

import ai.selrira.chief.theme.ChiefIcon
import ai.selrira.chief.theme.ChiefIconView
import ai.selrira.chief.theme.ButtonText
import ai.selrira.chief.theme.ManageChevron
import ai.selrira.chief.theme.Tokens
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.LocalContentColor
import androidx.compose.runtime.Composable
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.unit.dp

/**
 * Shared composable lambda instances used by the keys screens.
 */
internal object ComposableSingletons {

    /** Button content lambdas for [ChiefButton] inside [KeyPartsKt]. */
    internal object KeyPartsKt {
        internal val lambda1: @Composable RowScope.() -> Unit =
            { ButtonText("Fix it") }
        internal val lambda2: @Composable RowScope.() -> Unit =
            { ButtonText("Finish on Chief's page") }
        internal val lambda3: @Composable RowScope.() -> Unit =
            { ButtonText("Add a cap") }
    }

    /** Static composable lambdas in [KeyDetailPageKt]. */
    internal object KeyDetailPageKt {
        /**
         * The icon takes LocalContentColor so its tint follows whatever content color the
         * enclosing button provides, matching the label beside it.
         */
        internal val lambda1: @Composable RowScope.() -> Unit = {
            // Chevron turned around to point back
            ChiefIconView(
                icon = ChiefIcon.CHEVRON,
                tint = LocalContentColor.current,
                size = Tokens.Size.iconSmall,
                modifier = Modifier.rotate(180f),
            )
            ButtonText("Connections")
        }
        internal val lambda2: @Composable RowScope.() -> Unit = {
            ButtonText("Test now")
        }
        internal val lambda3: @Composable RowScope.() -> Unit = {
            ButtonText("See all in Activity")
        }
    }

    /** Static composable lambdas in [KeyConnectKt]. */
    internal object KeyConnectKt {
        /**
         * Wraps an existing lambda object through the Compose runtime under a fixed key, with the
         * tracked flag false; its type comes from that wrapper rather than a declared RowScope
         * signature.
         */
        internal val lambda1 = composableLambdaInstance(
            1448797220,
            false,
            `ComposableSingletons$KeyConnectKt$1`.INSTANCE,
        )
        internal val lambda2 = composableLambdaInstance(
            -943546739,
            false,
            `ComposableSingletons$KeyConnectKt$2`.INSTANCE,
        )
        internal val lambda3 = composableLambdaInstance(
            828503067,
            false,
            `ComposableSingletons$KeyConnectKt$3`.INSTANCE,
        )
        internal val lambda4: @Composable RowScope.() -> Unit =
            { ButtonText("Open it on Chief's page") }
        /**
         * Both glyph lambdas use the same 32.dp size and differ only in icon (AGENT here, SEARCH
         * below).
         */
        internal val lambda5: @Composable () -> Unit =
            { KeyGlyph(KeyMark.Icon(ChiefIcon.AGENT), 32.dp) }
        internal val lambda6: @Composable () -> Unit = { ManageChevron() }
        internal val lambda7: @Composable () -> Unit =
            { KeyGlyph(KeyMark.Icon(ChiefIcon.SEARCH), 32.dp) }
        /**
         * Same content as lambda6 but a separate instance, so each slot has its own value.
         */
        internal val lambda8: @Composable () -> Unit = { ManageChevron() }
        internal val lambda9: @Composable RowScope.() -> Unit =
            { ButtonText("Connect") }
    }
}
