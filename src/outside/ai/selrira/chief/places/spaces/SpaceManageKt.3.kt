package ai.selrira.chief.places.spaces

import ai.selrira.chief.client.places.Contact
import ai.selrira.chief.client.places.SpaceDraft
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription
import kotlinx.coroutines.launch

// Accessibility text for an invite entry: the given label followed by the contact's name.
private fun SemanticsPropertyReceiver.inviteDescription(label: String, contact: Contact) {
    contentDescription = label + " " + contact.name
}

private val SentenceWord: () -> String = { "words" }

private val LogWhoWord: () -> String = { "words" }

private fun onDraftTextChange(text: MutableState<String>, value: String) {
    text.value = value
}

private fun openDraftOption(open: MutableState<Boolean>) {
    open.value = true
}

private fun closeDraftOption(open: MutableState<Boolean>) {
    open.value = false
}

// Submits the draft; a number of 0 is passed on as "not set".
private fun submitDraft(
    model: SpacesModel,
    text: MutableState<String>,
    number: MutableIntState,
    draft: SpaceDraft,
    space: String,
) {
    // Read before launching so the coroutine submits the text as it stood at submit time, not any
    // edit made while it waits to run.
    val value = text.value
    val count = if (number.intValue == 0) null else number.intValue
    // This returns without waiting for applyDraft; callers cannot tell here whether the draft was
    // applied.
    model.scope.launch {
        model.applyDraft(draft, space, value, count)
    }
}
