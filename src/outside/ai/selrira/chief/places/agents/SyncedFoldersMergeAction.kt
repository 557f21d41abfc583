/*
 * Packs the section's state into a (SourceMerge) -> Unit for wherever a merge callback is wanted;
 * each call passes it and the merge to mergeSource. Unlike the copy and move actions, it holds no
 * LocalSource.
 */
package ai.selrira.chief.places.agents

import ai.selrira.chief.client.ChiefApi
import ai.selrira.chief.client.places.LocalSource
import ai.selrira.chief.client.places.SourceMerge
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

/**
 * What happens when the user acts on a merge of synced folders.
 */
public class SyncedFoldersMergeAction(
    private val api: ChiefApi,
    private val scope: CoroutineScope,
    private val failure: MutableState<String?>,
    private val sources: MutableState<List<LocalSource>?>,
    private val gaps: MutableState<List<String>?>,
    private val deviceId: String,
    private val busy: MutableState<String?>,
    private val message: MutableState<String?>,
) : (SourceMerge) -> Unit {
    override fun invoke(merge: SourceMerge) {
        // failure, busy and message share MutableState<String?>, so these positional arguments
        // must keep this order to reach the right parameters.
        mergeSource(api, scope, failure, sources, gaps, deviceId, busy, message, merge)
    }
}
