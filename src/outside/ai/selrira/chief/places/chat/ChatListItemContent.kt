/*
 * Holds a list item's arguments as a Composer function, so the item can be drawn again with the
 * same values.
 */
package ai.selrira.chief.places.chat

import ai.selrira.chief.client.places.DirectorySectionKey
import ai.selrira.chief.theme.CountTone
import androidx.compose.runtime.Composer

// Runs the chat list item composable again with the captured arguments.
class ChatListItemContent(
    val chat: ChatModel,
    val title: String,
    val subtitle: String,
    val online: Boolean?,
    val news: SectionNews?,
    val count: Int?,
    val muted: Boolean,
    val tone: CountTone,
    val selected: Boolean,
    val sectionKey: DirectorySectionKey,
    val pair: Pair<*, *>?,
    val changed: Int,
    val changed1: Int,
    val defaults: Int) : (Composer, Int) -> Unit {

    /**
     * Passes every stored argument, plus the given composer and force values, through to
     * chatListItem unchanged.
     */
    override fun invoke(composer: Composer, force: Int) =
        chatListItem(chat, title, subtitle, online, news, count, muted, tone, selected, sectionKey, pair, changed, changed1, defaults, composer, force)
}
