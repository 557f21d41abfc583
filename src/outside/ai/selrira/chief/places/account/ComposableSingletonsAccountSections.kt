/*
 * Holds fixed labels for account-section buttons as composable lambdas. Each one draws a single
 * ButtonText in RowScope, so it can be passed as the content of a button that lays out its
 * children in a row. Every lambda is a val on a singleton object, so callers share one instance
 * per label instead of creating a new lambda at each use.
 */
package ai.selrira.chief.places.account

import ai.selrira.chief.theme.ButtonText

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable

internal object ComposableSingletonsAccountSections {
    internal val lambda1: @Composable RowScope.() -> Unit =
        @Composable { ButtonText("Done") }

    internal val lambda2: @Composable RowScope.() -> Unit =
        @Composable { ButtonText("Send link") }

    internal val lambda3: @Composable RowScope.() -> Unit =
        @Composable { ButtonText("Sign out") }

    internal val lambda4: @Composable RowScope.() -> Unit =
        @Composable { ButtonText("Scan") }

    internal val lambda5: @Composable RowScope.() -> Unit =
        @Composable { ButtonText("View apps") }

    internal val lambda6: @Composable RowScope.() -> Unit =
        @Composable { ButtonText("Privacy policy") }

    internal val lambda7: @Composable RowScope.() -> Unit =
        @Composable { ButtonText("Remove") }

    internal val lambda8: @Composable RowScope.() -> Unit =
        @Composable { ButtonText("Open the download") }

    internal val lambda9: @Composable RowScope.() -> Unit =
        @Composable { ButtonText("Delete my account") }

    /**
     * This "Cancel" is a separate value from the one in ComposableSingletonsYourPhotoViews, so
     * editing one label leaves the other unchanged.
     */
    internal val lambda10: @Composable RowScope.() -> Unit =
        @Composable { ButtonText("Cancel") }

    /**
     * This is a separate value from lambda9 and differs only by the trailing ellipsis.
     */
    internal val lambda11: @Composable RowScope.() -> Unit =
        @Composable { ButtonText("Delete my account…") }
}
