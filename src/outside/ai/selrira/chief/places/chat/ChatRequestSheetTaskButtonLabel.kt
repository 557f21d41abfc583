/*
 * A composable row label for the button of one task choice.
 */
package ai.selrira.chief.places.chat

import ai.selrira.chief.client.places.ThreadWorking
import ai.selrira.chief.theme.ButtonText
import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable

private class ChatRequestSheetTaskButtonLabel(
    private val task: ThreadWorking.Choice.Task,
) : @Composable RowScope.() -> Unit {
    @Composable
    override fun RowScope.invoke() {
        // The text comes from ChatRequestWords.forTask, so every task button takes its wording
        // from that one place.
        ButtonText(ChatRequestWords.forTask(task))
    }
}
