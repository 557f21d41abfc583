package ai.selrira.chief.places.memory

import ai.selrira.chief.theme.Chief
import ai.selrira.chief.theme.ChiefIcon
import ai.selrira.chief.theme.ChiefText
import ai.selrira.chief.theme.ChiefType
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Column content of the memory Overview.
 */
@Composable
fun ColumnScope.OverviewColumnContent(
    part: MemoryPart,
    showMap: (() -> Unit)?,
    model: MemoryModel,
    scope: CoroutineScope,
    composing: MutableState<Boolean>,
) {
    // Without a map on the Memory part, say so.
    if (part == MemoryPart.MEMORY && showMap == null) {
        // Other parts skip this notice even when showMap is null.
        ChiefText(
            "The map is unavailable right now. Your memory is listed below.",
            ChiefType.small,
            Chief.colors.textSecondary,
        )
    }

    // Search.
    MemorySearchField(
        query = model.query,
        onChange = { model.query = it },
        submit = { scope.launch { model.search() } },
        clear = { model.clearSearch() },
    )

    // The Remember row stays open while composing, with draft text, an
    // in-flight send, or a failure; dismissing it clears the draft.
    if (composing.value || model.draft.isNotBlank() ||
        model.remembering.isLoading || model.remembering.failure != null
    ) {
        // Groups' remember callback opens this row by setting composing. Dismissing clears both
        // composing and the draft, since either alone keeps the row open. The row still stays
        // while a send is in flight or has failed.
        Remember(
            model = model,
            scope = scope,
            cancel = {
                composing.value = false
                model.draft = ""
            },
        )
    }

    // Action failures, dismissable.
    model.actionFailure?.let { failure ->
        MemoryNote(
            text = failure.message,
            tone = MemoryNoteTone.WARN,
            icon = ChiefIcon.ALERT,
            actionLabel = "Dismiss",
            onAction = { model.dismissFailure() },
        )
    }

    // Search results.
    Results(model = model, scope = scope)

    // Groups.
    Groups(
        model = model,
        part = part,
        scope = scope,
        onRemember = { composing.value = true },
    )
}
