/*
 * Holds every argument for collaborationPlace and replays them each time the instance is invoked
 * as a composable. Nothing is computed here. The call forwards the stored values unchanged and
 * returns nothing.
 */
package ai.selrira.chief.places.collaboration

import ai.selrira.chief.client.ChiefApi
import ai.selrira.chief.places.chat.ChatModel
import ai.selrira.chief.shell.BoardScope

import androidx.compose.runtime.Composable

/** Re-invokes the collaboration place with the arguments it was first composed with. */
class CollaborationPlaceContent(
    private val api: ChiefApi,
    private val id: String,
    private val model: ChatModel,
    private val scope: BoardScope,
    private val onOpen: (String) -> Unit,
    private val title: String,
    private val onClose: () -> Unit,
    private val onSelect: (id: String) -> Unit,
    private val onBack: () -> Unit,
    private val onSearch: (String) -> Unit,
    private val onShare: (String) -> Unit,
    private val onMore: (String) -> Unit,
    private val subtitle: String,
) {
    @Composable
    operator fun invoke() {
        // Arguments go by position, so this order must match collaborationPlace's parameter list.
        // Several share String or (String) -> Unit, so a swap would still compile.
        collaborationPlace(
            api, id, model, scope, onOpen, title, onClose, onSelect, onBack, onSearch, onShare, onMore,
            subtitle,
        )
    }
}
