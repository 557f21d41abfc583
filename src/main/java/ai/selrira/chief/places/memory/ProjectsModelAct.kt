package ai.selrira.chief.places.memory

import kotlinx.coroutines.coroutineScope

/**
 * Run one action in its own coroutine scope and await it.
 */
internal suspend fun ProjectsModel.act(work: suspend ProjectsModel.() -> Unit) {
    // The scope returns only after all coroutines started by work finish; a failure cancels the
    // rest.
    coroutineScope {
        this@act.work()
    }
}
