package ai.selrira.chief.places.keys

import kotlinx.coroutines.CoroutineScope

// Loads the keys model from a coroutine.
class ConnectionsListLoad(val model: KeysModel) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        // Suspends until load returns; anything load throws reaches the coroutine that launched
        // this.
        model.load()
    }
}
