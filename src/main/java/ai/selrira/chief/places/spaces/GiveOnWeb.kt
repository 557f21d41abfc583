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

// Giving happens on the web: ask the server for a handoff link to the item on the
// space's board and open it in the browser.
internal suspend fun CoroutineScope.giveOnWeb(
    uri: UriHandler,
    chat: ChatModel,
    space: String,
    item: BoardItem,
    failure: MutableState<String?>,
) {
    try {
        val url = chat.spaces.pageHandoff("/spaces/$space/board?item=${item.id}")
        uri.openUri(url)
    } catch (e: ChiefError) {
        // Server errors show their own message to the user.
        failure.value = e.message
    } catch (e: ActivityNotFoundException) {
        failure.value = "No browser is available to open Chief."
    } catch (e: IllegalArgumentException) {
        failure.value = "Chief’s link could not be opened."
    } catch (c: CancellationException) {
        // Rethrown so the coroutine stops; otherwise the Throwable branch below would hand
        // cancellation to failed.
        throw c
    } catch (e: Throwable) {
        // Anything unexpected goes to failed, not the failure state.
        failed(e)
    }
}
