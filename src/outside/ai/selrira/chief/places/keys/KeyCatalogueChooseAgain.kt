package ai.selrira.chief.places.keys

import ai.selrira.chief.client.places.CatalogService

import kotlinx.coroutines.CoroutineScope

/**
 * A second reference to the same choice, used by another part of the screen.
 */
internal class KeyCatalogueChooseAgain(
    private val scope: CoroutineScope,
    private val done: () -> Unit,
    private val model: KeysModel,
) : (CatalogService) -> Unit {
    /**
     * Behaves exactly like KeyCatalogueChoose: both call keyCatalogueChoose with the same
     * arguments.
     */
    override fun invoke(service: CatalogService) {
        keyCatalogueChoose(scope, done, model, service)
    }
}
