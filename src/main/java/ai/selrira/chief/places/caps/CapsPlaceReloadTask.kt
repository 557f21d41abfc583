package ai.selrira.chief.places.caps

// Reloads the caps place.
private class CapsPlaceReloadTask(private val model: CapsModel) {
    /**
     * Same call as CapsListReloadTask; both only await model.reload().
     */
    suspend operator fun invoke() = model.reload()
}
