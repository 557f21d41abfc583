package ai.selrira.chief.places.keys

import ai.selrira.chief.client.places.CatalogService

import androidx.compose.runtime.Composable

/**
 * A catalogue service shown as a row; tapping it hands the service to [choose].
 */
internal class CatalogRow(
    private val choose: (CatalogService) -> Unit,
) {
    @Composable
    operator fun invoke(service: CatalogService) {
        // The click lambda captures this row's service, so each row reports its own entry.
        ServiceRow(service, onClick = { choose(service) })
    }
}
