package ai.selrira.chief.places.waiting

import ai.selrira.chief.client.ChiefApi
import ai.selrira.chief.client.places.Waiting
import ai.selrira.chief.client.places.WaitingAction
import ai.selrira.chief.places.chat.ChatNote
import ai.selrira.chief.places.chat.ChatProgress
import ai.selrira.chief.places.chat.NoteTone
import ai.selrira.chief.shell.PlaceCounts
import ai.selrira.chief.theme.ManageEmptyLine
import ai.selrira.chief.theme.ManageRow
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.History
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Everything Waiting draws in its column: the approval history to read,
 *  the approvals waiting on you, and what the screen said or could not say. */
@Composable
internal fun ColumnScope.WaitingPlaceContent(
    model: WaitingModel,
    scope: CoroutineScope,
    api: ChiefApi,
    counts: PlaceCounts,
    read: Waiting?,
    approvalHistory: MutableState<Boolean>,
    act: (approval: String, action: WaitingAction, option: String?) -> Unit,
    open: (String) -> Unit,
) {
    // The notice draws above everything else, even beside a failure or the list, and stays until
    // dismissed.
    val notice = model.notice
    if (notice != null)
        ChatNote(
            notice,
            NoteTone.WARN,
            action = "Dismiss",
            onAction = { model.notice = null },
        )

    // A server that needs an update leaves nothing here to read or answer.
    val failure = model.failure
    // At most one branch shows. needsUpdate wins over a failure, and progress shows only while
    // nothing has been read.
    when {
        model.needsUpdate ->
            ManageEmptyLine("This Chief server needs an update for Waiting.")
        failure != null ->
            ChatNote(
                failure.message,
                NoteTone.WARN,
                action = "Try again",
                onAction = { scope.launch { model.load(api, counts) } },
            )
        read == null -> ChatProgress("Reading what waits on you…")
    }

    // A failure after an earlier read still leaves the old read drawn below the failure note.
    if (read != null && !model.needsUpdate) {
        // The approval history lives beside the live queue — visible
        // even when nothing waits on the user.
        ManageRow(
            "Approval history",
            "See what you approved and what took effect.",
            leading = { Icon(Icons.Outlined.History, contentDescription = null) },
            onClick = { approvalHistory.value = true },
        )
        WaitingList(read, model, act, open)
    }
}
