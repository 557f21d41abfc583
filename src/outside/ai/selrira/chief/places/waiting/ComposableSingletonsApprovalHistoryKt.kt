/*
 * Nine fixed composable lambdas are kept as vals of one object, so each is built once, on first
 * access to the object, and the same instance is returned on every later read. None takes
 * arguments or reads state, so each one always draws the same text.
 */
package ai.selrira.chief.places.waiting

import ai.selrira.chief.theme.ButtonText
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

/**
 * Shared composable content for the approval-history button labels and list texts.
 */
internal object ComposableSingletonsApprovalHistoryKt {

    internal val `lambda-1`: @Composable (RowScope.() -> Unit) = {
        ButtonText("Search")
    }

    internal val `lambda-2`: @Composable (RowScope.() -> Unit) = {
        ButtonText("Done")
    }

    /**
     * The LazyItemScope receiver lets this be passed directly as a lazy list item's content. The
     * lambda draws its message unconditionally, so whether a list is empty is decided where it is
     * used.
     */
    internal val `lambda-3`: @Composable (LazyItemScope.() -> Unit) = {
        HistoryText("No matching permission changes.")
    }

    internal val `lambda-4`: @Composable (RowScope.() -> Unit) = {
        ButtonText("Older approvals")
    }

    /**
     * Unlike the RowScope vals, this one and lambda-3, -6 and -7 draw HistoryText rather than
     * ButtonText.
     */
    internal val `lambda-5`: @Composable (LazyItemScope.() -> Unit) = {
        HistoryText("Chief access decisions")
    }

    internal val `lambda-6`: @Composable (LazyItemScope.() -> Unit) = {
        HistoryText("Chief access history is unavailable right now.")
    }

    internal val `lambda-7`: @Composable (LazyItemScope.() -> Unit) = {
        HistoryText("No matching Chief access decisions.")
    }

    internal val `lambda-8`: @Composable (RowScope.() -> Unit) = {
        ButtonText("Older Chief access decisions")
    }

    internal val `lambda-9`: @Composable (RowScope.() -> Unit) = {
        ButtonText("Open card")
    }
}
