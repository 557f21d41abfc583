/*
 * Adapts ChatModel.savedSpaceName into a plain String-to-String function.
 */
package ai.selrira.chief.places.chat

internal class SavedSpaceNameFunction(
    private val model: ChatModel,
) : (String) -> String {
    override fun invoke(name: String): String = model.savedSpaceName(name)
}
