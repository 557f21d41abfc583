package ai.selrira.chief.places.account

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

// The delete button's job: trim the captured confirm text, then
// delete.
internal class DeleteAccountJob(
    private val model: AccountModel,
    private val confirm: MutableState<String>,
) {
    suspend operator fun invoke(scope: CoroutineScope) {
        // Edge spaces are dropped only for the model; the field keeps what was typed.
        model.delete(confirm.value.trim())
    }
}
