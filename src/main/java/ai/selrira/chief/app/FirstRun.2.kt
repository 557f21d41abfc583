package ai.selrira.chief.app

import ai.selrira.chief.theme.ButtonText
import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable

/**
 * This is a top-level val, so every use shares one lambda instance.
 */
private val firstRunOpenChatButtonLabel: @Composable RowScope.() -> Unit = {
    ButtonText("Open chat")
}
