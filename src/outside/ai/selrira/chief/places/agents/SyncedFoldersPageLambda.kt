/*
 * Gives the synced-folders page a column body that shows SyncedFoldersSection with only the api
 * set.
 */
package ai.selrira.chief.places.agents

import ai.selrira.chief.client.ChiefApi
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable

/**
 * The content of the synced-folders page's column.
 */
public class SyncedFoldersPageLambda(
    private val api: ChiefApi,
) {
    @Composable
    public operator fun invoke(scope: ColumnScope) {
        // The nulls and empty lambdas fill the section's other parameters.
        SyncedFoldersSection(null, null, api, {}, {})
    }
}
