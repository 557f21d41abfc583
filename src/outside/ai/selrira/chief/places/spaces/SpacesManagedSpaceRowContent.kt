/*
 * Renders one managed-space row through ManagedSpaceRow, the same call the member-content helper
 * makes.
 */
package ai.selrira.chief.places.spaces

import ai.selrira.chief.client.places.ManagedSpace
import ai.selrira.chief.places.chat.ChatModel
import androidx.compose.runtime.Composable

@Composable
private fun spacesManagedSpaceRowContent(chat: ChatModel, row: ManagedSpace) =
    ManagedSpaceRow(chat, row)
