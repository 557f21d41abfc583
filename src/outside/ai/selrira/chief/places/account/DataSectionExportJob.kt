package ai.selrira.chief.places.account

import kotlinx.coroutines.CoroutineScope

// The Export button's job in the data section.
internal class DataSectionExportJob(private val model: AccountModel) {
    suspend operator fun invoke(scope: CoroutineScope) {
        // The model does the whole export; this job adds no area or message.
        model.exportAll()
    }
}
