/*
 * Packs one synced folder's section state into a (SourceCopy) -> Unit, so the section can hand it
 * out wherever a copy callback is wanted. Each call passes every captured value, plus the copy, to
 * copySource.
 */
package ai.selrira.chief.places.agents

import ai.selrira.chief.client.ChiefApi
import ai.selrira.chief.client.places.LocalSource
import ai.selrira.chief.client.places.SourceCopy
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

/**
 * What happens when the user acts on a copy of a synced folder.
 */
public class SyncedFoldersCopyAction(
    private val api: ChiefApi,
    private val source: LocalSource,
    private val scope: CoroutineScope,
    private val failure: MutableState<String?>,
    private val sources: MutableState<List<LocalSource>?>,
    private val gaps: MutableState<List<String>?>,
    private val deviceId: String,
    private val busy: MutableState<String?>,
    private val message: MutableState<String?>,
) : (SourceCopy) -> Unit {
    override fun invoke(copy: SourceCopy) {
        // Arguments follow the constructor's order with the copy last; failure, busy and message
        // all share MutableState<String?>, so swapping them would still compile.
        copySource(api, source, scope, failure, sources, gaps, deviceId, busy, message, copy)
    }
}
