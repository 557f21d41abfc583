/*
 * Renders a managed-space member entry by passing the chat model and space straight to
 * ManagedSpaceRow.
 */
package ai.selrira.chief.places.spaces

import ai.selrira.chief.client.places.ManagedSpace
import ai.selrira.chief.places.chat.ChatModel
import androidx.compose.runtime.Composable

@Composable
private fun spacesManagedSpaceMemberContent(chat: ChatModel, member: ManagedSpace) =
    ManagedSpaceRow(chat, member)
