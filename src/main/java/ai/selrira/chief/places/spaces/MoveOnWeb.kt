package ai.selrira.chief.places.spaces

import ai.selrira.chief.client.ChiefError
import ai.selrira.chief.client.places.BoardItem
import ai.selrira.chief.contract.failed
import ai.selrira.chief.places.chat.ChatModel

import android.content.ActivityNotFoundException

import androidx.compose.runtime.MutableState
import androidx.compose.ui.platform.UriHandler

import java.util.concurrent.CancellationException

import kotlinx.coroutines.CoroutineScope

// Moving an item happens on the web: ask the server for a handoff link to the item's
// move page and open it in the browser.
internal suspend fun CoroutineScope.moveOnWeb(
    uri: UriHandler,
    chat: ChatModel,
    space: String,
    item: BoardItem,
    failure: MutableState<String?>,
) {
    try {
        // Same handoff flow as giving, but to the page boardMoveHref builds.
        val url = chat.spaces.pageHandoff(boardMoveHref(space, item.id))
        uri.openUri(url)
    } catch (e: ChiefError) {
        // ChiefError messages reach the user as they are.
        failure.value = e.message
    } catch (e: ActivityNotFoundException) {
        failure.value = "No browser is available to open Chief."
    } catch (e: IllegalArgumentException) {
        failure.value = "Chief’s link could not be opened."
    } catch (c: CancellationException) {
        // Rethrown before the Throwable catch so cancelling is never reported through failed.
        throw c
    } catch (e: Throwable) {
        failed(e)
    }
}
