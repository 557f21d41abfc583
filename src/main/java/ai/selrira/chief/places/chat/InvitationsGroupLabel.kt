/*
 * Shows the "Invitations" group label as an item in a lazy list.
 */
package ai.selrira.chief.places.chat

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

@Composable
internal fun LazyItemScope.InvitationsHeader() =
    GroupLabel("Invitations")
