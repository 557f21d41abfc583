/*
 * Gets a handoff URL for the path from the model and opens it; known failures become a notice
 * shown through the model.
 */
package ai.selrira.chief.places.spaces

import ai.selrira.chief.client.ChiefError
import ai.selrira.chief.contract.failed

import android.content.ActivityNotFoundException

import androidx.compose.ui.platform.UriHandler

import java.util.concurrent.CancellationException

suspend fun openWebPage(uri: UriHandler, model: SpacesModel, path: String) {
    try {
        val url = model.pageHandoff(path)

        uri.openUri(url)
    } catch (e: ChiefError) {
        model.notice = e.message
    } catch (e: ActivityNotFoundException) {
        model.notice = "No browser is available to open this page."
    } catch (e: IllegalArgumentException) {
        model.notice = "Chief\u2019s link to this page could not be opened."
    } catch (cause: CancellationException) {
        // Cancellation must be rethrown before the Throwable catch below, or a cancelled coroutine
        // would be reported as a failure.
        throw cause
    } catch (e: Throwable) {
        failed(e)
    }
}
