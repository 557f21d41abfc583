/*
 * Provides the back, reload, web-review and ask-about-project actions for a Space's projects
 * panel. Back and reload look at the current Reading and pass the shared panel state holders
 * (element, loading, revision, error, busy and failure flags, trail) to openSpaceProjectsFolder or
 * readSpaceProjectsPanel. The trail is a list of CodeStep entries used as a folder stack whose
 * last step names the folder to reopen. The web and conversation actions launch coroutines in the
 * caller's scope and report user-facing failures by writing a message into a String state.
 */
package ai.selrira.chief.places.spaces

import ai.selrira.chief.client.ChiefError
import ai.selrira.chief.client.get
import ai.selrira.chief.client.string
import ai.selrira.chief.contract.failed
import ai.selrira.chief.places.chat.ChatModel
import android.content.ActivityNotFoundException
import androidx.compose.runtime.MutableState
import androidx.compose.ui.platform.UriHandler
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonElement

private suspend fun spaceProjectsPanelBack(
    panelReading: MutableState<Reading>,
    trail: MutableState<List<CodeStep>>,
    model: ChatModel,
    spaceID: String,
    panelElement: MutableState<JsonElement?>,
    loading: MutableState<Boolean>,
    revision: MutableState<Int>,
    error: MutableState<String?>,
    shareBusy: MutableState<Boolean>,
    projectBusy: MutableState<Boolean>,
    shareFailure: MutableState<String?>,
    projectFailure: MutableState<String?>,
    shareNotice: MutableState<String?>,
    joinBusy: MutableState<Boolean>,
    joinError: MutableState<String?>,
    tree: MutableState<String?>,
    query: MutableState<String>,
) {
    // The last step is popped only while a folder is shown, so back from a folder opens the step
    // before it, while back from a source reopens the trail's current last step.
    if (spaceProjectsPanelReading(panelReading) is Reading.Folder && spaceProjectsPanelTrail(trail).isNotEmpty()) {
        setSpaceProjectsPanelTrail(trail, spaceProjectsPanelTrail(trail).dropLast(1))
    }
    // With no step left in the trail, control falls through to the top-level sources reading.
    val parent = spaceProjectsPanelTrail(trail).lastOrNull()
    if (parent != null) {
        openSpaceProjectsFolder(
            model, spaceID, panelElement, loading, panelReading, revision, error, shareBusy, projectBusy,
            shareFailure, projectFailure, shareNotice, joinBusy, trail, parent.handle
        )
        return
    }
    // The trail is reset to an empty list before the top-level read, using the panel's current
    // element.
    setSpaceProjectsPanelTrail(trail, emptyList())
    readSpaceProjectsPanel(
        model, spaceID, panelElement, loading, revision, error, shareBusy, projectBusy,
        shareFailure, projectFailure, shareNotice, joinBusy, joinError, tree, query, panelReading, trail,
        spaceProjectsPanelElement(panelElement)
    )
}

private suspend fun spaceProjectsPanelReload(
    panelReading: MutableState<Reading>,
    panelElement: MutableState<JsonElement?>,
    model: ChatModel,
    spaceID: String,
    loading: MutableState<Boolean>,
    revision: MutableState<Int>,
    error: MutableState<String?>,
    shareBusy: MutableState<Boolean>,
    projectBusy: MutableState<Boolean>,
    shareFailure: MutableState<String?>,
    projectFailure: MutableState<String?>,
    shareNotice: MutableState<String?>,
    joinBusy: MutableState<Boolean>,
    joinError: MutableState<String?>,
    tree: MutableState<String?>,
    query: MutableState<String>,
    trail: MutableState<List<CodeStep>>,
) {
    // Reload re-reads the view already shown: Sources reads the panel with no handle, Folder
    // reopens its own handle, and Source reads the panel with the source's handle so that source
    // is shown again.
    when (val current = spaceProjectsPanelReading(panelReading)) {
        Reading.Sources -> {
            readSpaceProjectsPanel(
                model, spaceID, panelElement, loading, revision, error, shareBusy, projectBusy,
                shareFailure, projectFailure, shareNotice, joinBusy, joinError, tree, query, panelReading, trail,
                spaceProjectsPanelElement(panelElement)
            )
        }
        is Reading.Folder -> {
            openSpaceProjectsFolder(
                model, spaceID, panelElement, loading, panelReading, revision, error, shareBusy, projectBusy,
                shareFailure, projectFailure, shareNotice, joinBusy, trail, current.handle
            )
        }
        is Reading.Source -> {
            readSpaceProjectsPanel(
                model, spaceID, panelElement, loading, revision, error, shareBusy, projectBusy,
                shareFailure, projectFailure, shareNotice, joinBusy, joinError, tree, query, panelReading, trail,
                spaceProjectsPanelElement(panelElement), current.handle
            )
        }
    }
}

/**
 * The busy parameter only ever receives failure messages here, and a successful open writes
 * nothing to it.
 */
private fun spaceProjectsPanelWeb(scope: CoroutineScope, handler: UriHandler, model: ChatModel, busy: MutableState<String?>, path: String) { scope.launch { try {
    handler.openUri(model.spaces.pageHandoff(path))
} catch (failure: ChiefError) {
    setSpaceProjectsPanelFailure(busy, failure.message)
} catch (failure: ActivityNotFoundException) {
    setSpaceProjectsPanelFailure(busy, "No browser is available to open the complete Chief review.")
} catch (failure: IllegalArgumentException) {
    setSpaceProjectsPanelFailure(busy, "Chief’s review link could not be opened.")
} catch (failure: CancellationException) {
    // Cancellation is rethrown so a cancelled scope stops the coroutine instead of being reported
    // as a failure.
    throw failure
} catch (failure: Throwable) {
    // Any other Throwable is passed to failed rather than shown as a panel message.
    failed(failure)
} } }

private fun spaceProjectsPanelConversation(model: ChatModel, spaceID: String, scope: CoroutineScope, panelElement: MutableState<JsonElement?>, clearEditor: () -> Unit, onComplete: () -> Unit, failure: MutableState<String?>, invite: Boolean) {
    // Without a loaded project element the action does nothing.
    val current = spaceProjectsPanelElement(panelElement) ?: return
    // The discussion already open is kept if it belongs to this Space; otherwise the Space's
    // "main" discussion is used.
    val original = model.spaces.open?.takeIf { it.space == spaceID } ?: SpaceDiscussionRef(spaceID, "main")
    model.openSpace(spaceID, original.discussion)
    scope.launch {
        // Discussions are loaded only when this Space has no entry yet, and the row's
        // conversationId is the fallback.
        if (model.spaces.discussions[spaceID] == null) model.spaces.loadTalk()
        val detail = model.spaces.discussions[spaceID]
        val conversationID = detail?.conversationId ?: model.spaces.row(spaceID)?.conversationId
        // Comparing against original aborts if the open Space or discussion changed while loading,
        // so the draft is never written into a thread the user has left.
        if (conversationID == null || model.spaces.open != original) {
            setSpaceProjectsPanelFailure(failure, "The Space conversation is unavailable. Try again.")
            return@launch
        }
        val thread = model.externalSpaceThread(conversationID, original.discussion)
        // The composer counts as empty only with no text, photos, voice memo, reply target,
        // mentions or chips.
        val composerEmpty = thread.composer.draft.isEmpty() && thread.composer.photos.isEmpty() && thread.composer.voiceMemo == null &&
            thread.composer.replyToId == null && thread.composer.mentions.isEmpty() && thread.composer.chips.isEmpty()
        if (composerEmpty) {
            // A missing name or contributor becomes an empty string, so the draft still reads, for
            // example, About “” shared by : when both are absent.
            val projectName = get(current, "name").string ?: ""
            val source = get(current, "contributor").string ?: ""
            thread.composer.writeDraft(
                if (invite) "About “$projectName” shared by $source: "
                else "$source, could you share more context about “$projectName”? "
            )
            if (invite) thread.composer.setChief(true)
        } else {
            // A composer that is not empty is left untouched and only a notice is set.
            thread.notice = "Your existing draft and context were kept. You can ask about this project here."
        }
        // Both callbacks run after either branch, but only when a conversation was found.
        clearEditor()
        onComplete()
    }
}
