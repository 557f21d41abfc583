/*
 * Delegates to the model's spaces.refresh and returns its result.
 */
package ai.selrira.chief.places.chat

private suspend fun ChatModel.refreshSpaces() = spaces.refresh()
