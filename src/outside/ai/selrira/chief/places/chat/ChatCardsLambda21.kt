package ai.selrira.chief.places.chat

import ai.selrira.chief.theme.ButtonText
import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable

internal object ChatCardsLambda21 {
    /**
     * Plain string literal, so the apostrophe needs no escaping in Kotlin.
     */
    val doneText: @Composable RowScope.() -> Unit = { ButtonText("I've done this") }
}
