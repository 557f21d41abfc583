package ai.selrira.chief.places.spaces

// On success clears the chosen space; the Boolean argument is ignored.
internal class EndingLeaveAction(private val spaces: SpacesModel, private val spaceId: String, private val owner: Boolean) {
  /**
   * The chosen space is cleared only when leave returns true; on false the screen stays on it.
   */
  @Suppress("UNUSED_PARAMETER")
  suspend operator fun invoke(value: Boolean) { if (spaces.leave(spaceId, owner)) spaces.choose(null) }
}
