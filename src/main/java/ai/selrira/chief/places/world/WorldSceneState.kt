package ai.selrira.chief.places.world

import ai.selrira.chief.contract.pre

/**
 * The World scene state: the lens, the selection, the query and the context.
 */
data class WorldSceneState(
    val view: String,
    val selected: String?,
    val query: String,
    val context: String?,
) {
    init {
        pre(view in WorldModel.LENSES) { "a lens World offers" }
        // A null selection or context counts as length zero, so absence always passes.
        pre((selected?.length ?: 0) <= 300 && query.length <= 500 && (context?.length ?: 0) <= 200) { "bounded list state" }
    }
}
