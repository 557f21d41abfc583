package ai.selrira.chief.places.caps

// Confirms the pending decision.
private class CapsPlaceConfirmTask(private val model: CapsModel) {
    /**
     * confirm() takes no arguments, so the pending decision lives in model.
     */
    suspend operator fun invoke() = model.confirm()
}
