package ai.selrira.chief.app

import ai.selrira.chief.client.places.WorldItem
import kotlin.text.removePrefix

/**
 * The "choose space" action: strips the `/spaces/` href prefix and hands the space id to
 * the chat's spaces.
 */
internal class SignedInChooseSpaceAction(
    private val model: ChiefAppModel,
    private val item: WorldItem,
) {
    operator fun invoke() {
        // For an href of "/spaces/abc" the chosen id is "abc". Other hrefs pass through unchanged.
        model.chat.spaces.choose(item.href.removePrefix("/spaces/"))
    }
}
