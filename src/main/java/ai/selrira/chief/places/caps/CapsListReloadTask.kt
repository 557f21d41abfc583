package ai.selrira.chief.places.caps

// Reloads the caps list.
private class CapsListReloadTask(private val model: CapsModel) {
    /**
     * Same call as CapsPlaceReloadTask; both only await model.reload().
     */
    suspend operator fun invoke() = model.reload()
}
