/*
 * Draws one spaces-list row by passing the chat model and row straight to SpaceRow.
 */
package ai.selrira.chief.places.spaces

import ai.selrira.chief.places.chat.ChatModel
import androidx.compose.runtime.Composable

@Composable
private fun spacesListRowContent(chat: ChatModel, row: SpaceListRow) = SpaceRow(chat, row)
