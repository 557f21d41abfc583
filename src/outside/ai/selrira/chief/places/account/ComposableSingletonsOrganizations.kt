/*
 * Supplies button content for organization screens as shared composable RowScope lambdas, each
 * read from a singleton object. Two of them, lambda1 and lambda5, draw a small plus icon before
 * their text, and the rest draw text alone.
 */
package ai.selrira.chief.places.account

import ai.selrira.chief.theme.ButtonText
import ai.selrira.chief.theme.ChiefIcon
import ai.selrira.chief.theme.ChiefIconView
import ai.selrira.chief.theme.Tokens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.LocalContentColor
import androidx.compose.runtime.Composable

internal object ComposableSingletonsOrganizations {
    /** Create organization button content. */
    internal val lambda1: @Composable RowScope.() -> Unit =
        @Composable {
            // The tint is read from LocalContentColor when this composes, so the icon takes the
            // content color that the enclosing button provides instead of a fixed color.
            ChiefIconView(
                icon = ChiefIcon.PLUS,
                tint = LocalContentColor.current,
                size = Tokens.Size.iconSmall,
            )
            ButtonText("Create organization")
        }

    /** Leave button content. */
    internal val lambda2: @Composable RowScope.() -> Unit =
        @Composable { ButtonText("Leave") }

    /** Delete organization button content. */
    internal val lambda3: @Composable RowScope.() -> Unit =
        @Composable { ButtonText("Delete organization") }

    /** Remove button content. */
    internal val lambda4: @Composable RowScope.() -> Unit =
        @Composable { ButtonText("Remove") }

    /** Add a person button content. */
    internal val lambda5: @Composable RowScope.() -> Unit =
        @Composable {
            // This icon setup repeats the one in lambda1, so any change to the plus icon's size or
            // tint has to be made in both places.
            ChiefIconView(
                icon = ChiefIcon.PLUS,
                tint = LocalContentColor.current,
                size = Tokens.Size.iconSmall,
            )
            ButtonText("Add a person")
        }

    /** Save button content. */
    internal val lambda6: @Composable RowScope.() -> Unit =
        @Composable { ButtonText("Save") }
}
