package ai.selrira.chief.places.keys

import ai.selrira.chief.client.places.CatalogService

import kotlinx.coroutines.CoroutineScope

/**
 * Picks a catalogue service, bound to the screen's scope, close action and model.
 */
internal class KeyCatalogueChoose(
    private val scope: CoroutineScope,
    private val done: () -> Unit,
    private val model: KeysModel,
) : (CatalogService) -> Unit {
    override fun invoke(service: CatalogService) {
        // Every choice goes through keyCatalogueChoose with the scope, close action and model
        // fixed at construction.
        keyCatalogueChoose(scope, done, model, service)
    }
}
