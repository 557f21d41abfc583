package ai.selrira.chief.places.spaces

import kotlinx.coroutines.CoroutineScope

// Invokes SpacesModel.saveAbout with the typed words and the open space id.
internal class AboutSaveAction(private val spaces: SpacesModel, private val text: String, private val spaceId: String) {
  /**
   * The text is fixed at construction; later typing needs a new instance.
   */
  suspend operator fun CoroutineScope.invoke() { spaces.saveAbout(text, spaceId) }
}
