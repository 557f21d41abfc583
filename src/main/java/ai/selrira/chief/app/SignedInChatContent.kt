package ai.selrira.chief.app

import ai.selrira.chief.places.chat.ChatPlace
import androidx.compose.runtime.Composable

/**
 * The chat content of the signed-in tree: `ChatPlace` over the model's chat.
 */
@Composable
internal fun SignedInChatContent(model: ChiefAppModel) {
    // This shows whichever chat the model holds, and no state is kept here.
    ChatPlace(model.chat)
}
