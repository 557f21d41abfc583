package ai.selrira.chief.places.spaces

// Reloads the requests once an answer was sent or left to shared sources.
internal class ReloadAfterDecision(
    private val send: Boolean,
    private val sharedOnly: Boolean,
    private val model: SpacesModel,
) {
    suspend operator fun invoke() {
        if (send || sharedOnly) model.reloadRequests()
    }
}
