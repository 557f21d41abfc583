/*
 * Keeps two stored composable lambdas, one showing the empty-drafts content and one rendering
 * button text reading "Discard".
 */
package ai.selrira.chief.places.chat

import ai.selrira.chief.theme.ButtonText
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

/**
 * The LazyItemScope receiver means this lambda can only be used as item content inside a lazy
 * list.
 */
internal val emptyDraftsLambda: @Composable (LazyItemScope.() -> Unit) = { EmptyDrafts() }

internal val discardButtonLambda: @Composable (RowScope.() -> Unit) = { ButtonText("Discard") }
