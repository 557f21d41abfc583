/*
 * Keeps three row-scoped button labels as fields of one object, each lambda created once and
 * reused.
 */
package ai.selrira.chief.places.caps

import ai.selrira.chief.theme.ButtonText
import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable

/** Button contents used by the cap publish sheet. */
internal object `ComposableSingletons$CapPublishSheetKt` {
    /**
     * Each needs a RowScope receiver, so it can only run where a RowScope is in scope, such as a
     * button's content slot.
     */
    internal val `lambda-1`: @Composable RowScope.() -> Unit = { ButtonText("Publish") }

    internal val `lambda-2`: @Composable RowScope.() -> Unit = { ButtonText("Publish it publicly") }

    internal val `lambda-3`: @Composable RowScope.() -> Unit = { ButtonText("Cancel") }
}
