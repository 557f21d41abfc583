/*
 * Turns click callbacks of the space projects panel into calls on shared helpers. Most handlers
 * start a coroutine on the given scope and pass a suspend helper the same set of MutableState
 * holders: project, label, create path, code listing, source pages, delete flags and their errors.
 * Because the holders themselves are passed and not their values, anything a helper writes is seen
 * by the panel that owns them. The two conversation handlers differ only by a true or false flag,
 * and the manage handler builds a path from the selected project's id. No handler keeps state of
 * its own; all state lives in the holders passed in.
 */
package ai.selrira.chief.places.spaces

import ai.selrira.chief.client.get
import ai.selrira.chief.client.string
import ai.selrira.chief.client.places.SpaceProjectCodeEntry
import ai.selrira.chief.client.places.SpaceProjectSourcePage
import ai.selrira.chief.places.chat.ChatModel
import androidx.compose.runtime.MutableState
import androidx.compose.ui.platform.UriHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonElement

// Click handlers of the space projects panel: each one launches a coroutine on the panel scope,
// opens a web page of the project or starts a conversation.
fun `spaceProjectsPanel_lambda_104_lambda_73_lambda_72`(
    model: ChatModel,
    space: String,
    scope: CoroutineScope,
    sending: MutableState<Boolean>,
    onConversation: () -> Unit,
    onClose: () -> Unit,
    conversationError: MutableState<JsonElement?>,
) {
    // No coroutine is launched here; scope, sending and conversationError are passed on so the
    // helper handles its own launching and error reporting. The trailing true is the only thing
    // that sets this handler apart from the one that passes false.
    spaceProjectsPanel_conversation(`model`, `space`, `scope`, `sending`, `onConversation`, `onClose`, `conversationError`, true)
}

/**
 * Runs the project action for one clicked element. The element is the only per-click input, and
 * every other argument is the panel's shared state passed on unchanged.
 */
fun `spaceProjectsPanel_lambda_104_lambda_78_lambda_77`(
    scope: CoroutineScope,
    element: JsonElement,
    project: MutableState<JsonElement?>,
    model: ChatModel,
    space: String,
    label: MutableState<String?>,
    createPath: MutableState<String?>,
    codeLoadedFor: MutableState<String?>,
    codeBrowsePath: MutableState<String?>,
    codeDirs: MutableState<List<SpaceProjectCodeEntry>?>,
    codeLoading: MutableState<Boolean>,
    codeError: MutableState<JsonElement?>,
    sourceLoadedFor: MutableState<String?>,
    sourceCursor: MutableState<String?>,
    sourcePages: MutableState<List<SpaceProjectSourcePage>?>,
    sourceLoading: MutableState<Boolean>,
    sourceError: MutableState<JsonElement?>,
    deleting: MutableState<Boolean>,
    deleteError: MutableState<JsonElement?>,
) {
    // launch returns at once, so the click callback finishes before the helper does. An exception
    // from the helper is not caught here and is left to the scope's handling, and if the scope is
    // already cancelled the body does not run.
    scope.launch {
        // The holders are the panel's own objects, so loading flags, errors and loaded data
        // written by the helper reach the panel directly.
        spaceProjectsPanel_2_9_1_1(`element`, `project`, `model`, `space`, `label`, `createPath`, `codeLoadedFor`, `codeBrowsePath`, `codeDirs`, `codeLoading`, `codeError`, `sourceLoadedFor`, `sourceCursor`, `sourcePages`, `sourceLoading`, `sourceError`, `deleting`, `deleteError`)
    }
}

fun `spaceProjectsPanel_lambda_104_lambda_80_lambda_79`(
    model: ChatModel,
    space: String,
    scope: CoroutineScope,
    sending: MutableState<Boolean>,
    onConversation: () -> Unit,
    onClose: () -> Unit,
    conversationError: MutableState<JsonElement?>,
) {
    // Same call as the true variant but with false as the last argument. Both variants share
    // sending and conversationError, so both buttons report through the same flag and the same
    // error holder.
    spaceProjectsPanel_conversation(`model`, `space`, `scope`, `sending`, `onConversation`, `onClose`, `conversationError`, false)
}

/**
 * Opens the project's manage page. Unlike the launching handlers it needs the UriHandler, and it
 * reports failures through webError, not through the project state.
 */
fun `spaceProjectsPanel_lambda_104_lambda_82_lambda_81`(
    space: String,
    project: MutableState<JsonElement?>,
    scope: CoroutineScope,
    uriHandler: UriHandler,
    model: ChatModel,
    webError: MutableState<JsonElement?>,
) {
    // The project holder is read only when the click happens, so the id comes from the selection
    // at press time, not from when the handler was created.
    val element = spaceProjectsPanel_lambda_14(`project`)
    // The path is built by plain concatenation. For space "alpha" and an id field that getString
    // turns into "42", the result is "/spaces/alpha/projects/42/manage". When element is null,
    // getString receives null, and whatever it returns for null fills the id slot.
    spaceProjectsPanel_web(`scope`, `uriHandler`, `model`, `webError`, "/spaces/" + space + "/projects/" + (if (element != null) get(element, "id") else null).string + "/manage")
}

/**
 * Handles a click on one code entry. entry and projectId are the per-row inputs, and
 * codeBrowsePath follows them directly, ahead of the shared state, to match the helper's parameter
 * order.
 */
fun `spaceProjectsPanel_lambda_104_lambda_86_lambda_84_lambda_83`(
    scope: CoroutineScope,
    entry: SpaceProjectCodeEntry,
    projectId: String,
    codeBrowsePath: MutableState<String?>,
    model: ChatModel,
    space: String,
    project: MutableState<JsonElement?>,
    label: MutableState<String?>,
    createPath: MutableState<String?>,
    codeLoadedFor: MutableState<String?>,
    codeDirs: MutableState<List<SpaceProjectCodeEntry>?>,
    codeLoading: MutableState<Boolean>,
    codeError: MutableState<JsonElement?>,
    sourceLoadedFor: MutableState<String?>,
    sourceCursor: MutableState<String?>,
    sourcePages: MutableState<List<SpaceProjectSourcePage>?>,
    sourceLoading: MutableState<Boolean>,
    sourceError: MutableState<JsonElement?>,
    deleting: MutableState<Boolean>,
    deleteError: MutableState<JsonElement?>,
) {
    scope.launch {
        // codeBrowsePath, codeDirs, codeLoading and codeError are all passed on, so the helper
        // sees the same code-listing holders the panel renders.
        spaceProjectsPanel_2_13_1_1_1(`entry`, `projectId`, `codeBrowsePath`, `model`, `space`, `project`, `label`, `createPath`, `codeLoadedFor`, `codeDirs`, `codeLoading`, `codeError`, `sourceLoadedFor`, `sourceCursor`, `sourcePages`, `sourceLoading`, `sourceError`, `deleting`, `deleteError`)
    }
}

/**
 * Handles a click on one source page. page is the only per-click value, and sourceCursor comes
 * right after it in the helper's parameter order.
 */
fun `spaceProjectsPanel_lambda_104_lambda_91_lambda_90_lambda_89`(
    scope: CoroutineScope,
    page: SpaceProjectSourcePage,
    sourceCursor: MutableState<String?>,
    model: ChatModel,
    space: String,
    project: MutableState<JsonElement?>,
    label: MutableState<String?>,
    createPath: MutableState<String?>,
    codeLoadedFor: MutableState<String?>,
    codeBrowsePath: MutableState<String?>,
    codeDirs: MutableState<List<SpaceProjectCodeEntry>?>,
    codeLoading: MutableState<Boolean>,
    codeError: MutableState<JsonElement?>,
    sourceLoadedFor: MutableState<String?>,
    sourcePages: MutableState<List<SpaceProjectSourcePage>?>,
    sourceLoading: MutableState<Boolean>,
    sourceError: MutableState<JsonElement?>,
    deleting: MutableState<Boolean>,
    deleteError: MutableState<JsonElement?>,
) {
    scope.launch {
        spaceProjectsPanel_2_14_5_1_1(`page`, `sourceCursor`, `model`, `space`, `project`, `label`, `createPath`, `codeLoadedFor`, `codeBrowsePath`, `codeDirs`, `codeLoading`, `codeError`, `sourceLoadedFor`, `sourcePages`, `sourceLoading`, `sourceError`, `deleting`, `deleteError`)
    }
}

/**
 * Delete handler. deleting and deleteError lead the argument list, and no per-click value is
 * passed, so anything the helper acts on comes from space and the holders it receives.
 */
fun `spaceProjectsPanel_lambda_104_lambda_94_lambda_93_lambda_92`(
    scope: CoroutineScope,
    deleting: MutableState<Boolean>,
    deleteError: MutableState<JsonElement?>,
    model: ChatModel,
    space: String,
    project: MutableState<JsonElement?>,
    label: MutableState<String?>,
    createPath: MutableState<String?>,
    codeLoadedFor: MutableState<String?>,
    codeBrowsePath: MutableState<String?>,
    codeDirs: MutableState<List<SpaceProjectCodeEntry>?>,
    codeLoading: MutableState<Boolean>,
    codeError: MutableState<JsonElement?>,
    sourceLoadedFor: MutableState<String?>,
    sourceCursor: MutableState<String?>,
    sourcePages: MutableState<List<SpaceProjectSourcePage>?>,
    sourceLoading: MutableState<Boolean>,
    sourceError: MutableState<JsonElement?>,
) {
    scope.launch {
        // The delete helper receives every other holder as well, so it can reset or update the
        // code and source state in the same run.
        spaceProjectsPanel_2_15_1_1_1(`deleting`, `deleteError`, `model`, `space`, `project`, `label`, `createPath`, `codeLoadedFor`, `codeBrowsePath`, `codeDirs`, `codeLoading`, `codeError`, `sourceLoadedFor`, `sourceCursor`, `sourcePages`, `sourceLoading`, `sourceError`)
    }
}

/**
 * Takes label and createPath first and carries no per-click value. Like the others, it passes on
 * the full shared state.
 */
fun `spaceProjectsPanel_lambda_104_lambda_96_lambda_95`(
    scope: CoroutineScope,
    label: MutableState<String?>,
    createPath: MutableState<String?>,
    model: ChatModel,
    space: String,
    project: MutableState<JsonElement?>,
    codeLoadedFor: MutableState<String?>,
    codeBrowsePath: MutableState<String?>,
    codeDirs: MutableState<List<SpaceProjectCodeEntry>?>,
    codeLoading: MutableState<Boolean>,
    codeError: MutableState<JsonElement?>,
    sourceLoadedFor: MutableState<String?>,
    sourceCursor: MutableState<String?>,
    sourcePages: MutableState<List<SpaceProjectSourcePage>?>,
    sourceLoading: MutableState<Boolean>,
    sourceError: MutableState<JsonElement?>,
    deleting: MutableState<Boolean>,
    deleteError: MutableState<JsonElement?>,
) {
    scope.launch {
        spaceProjectsPanel_2_16_1_1(`label`, `createPath`, `model`, `space`, `project`, `codeLoadedFor`, `codeBrowsePath`, `codeDirs`, `codeLoading`, `codeError`, `sourceLoadedFor`, `sourceCursor`, `sourcePages`, `sourceLoading`, `sourceError`, `deleting`, `deleteError`)
    }
}

/**
 * source is a Reading.Source paired with projectId. sourceLoadedFor follows them and is passed
 * ahead of the rest of the shared state.
 */
fun `spaceProjectsPanel_lambda_104_lambda_99_lambda_98_lambda_97`(
    scope: CoroutineScope,
    source: Reading.Source,
    projectId: String,
    sourceLoadedFor: MutableState<String?>,
    model: ChatModel,
    space: String,
    project: MutableState<JsonElement?>,
    label: MutableState<String?>,
    createPath: MutableState<String?>,
    codeLoadedFor: MutableState<String?>,
    codeBrowsePath: MutableState<String?>,
    codeDirs: MutableState<List<SpaceProjectCodeEntry>?>,
    codeLoading: MutableState<Boolean>,
    codeError: MutableState<JsonElement?>,
    sourceCursor: MutableState<String?>,
    sourcePages: MutableState<List<SpaceProjectSourcePage>?>,
    sourceLoading: MutableState<Boolean>,
    sourceError: MutableState<JsonElement?>,
    deleting: MutableState<Boolean>,
    deleteError: MutableState<JsonElement?>,
) {
    scope.launch {
        spaceProjectsPanel_2_17_1_1_1(`source`, `projectId`, `sourceLoadedFor`, `model`, `space`, `project`, `label`, `createPath`, `codeLoadedFor`, `codeBrowsePath`, `codeDirs`, `codeLoading`, `codeError`, `sourceCursor`, `sourcePages`, `sourceLoading`, `sourceError`, `deleting`, `deleteError`)
    }
}

/**
 * Same shape as the label-and-createPath handler, but only label leads the list; createPath is
 * still passed further down.
 */
fun `spaceProjectsPanel_lambda_104_lambda_101_lambda_100`(
    scope: CoroutineScope,
    label: MutableState<String?>,
    model: ChatModel,
    space: String,
    project: MutableState<JsonElement?>,
    createPath: MutableState<String?>,
    codeLoadedFor: MutableState<String?>,
    codeBrowsePath: MutableState<String?>,
    codeDirs: MutableState<List<SpaceProjectCodeEntry>?>,
    codeLoading: MutableState<Boolean>,
    codeError: MutableState<JsonElement?>,
    sourceLoadedFor: MutableState<String?>,
    sourceCursor: MutableState<String?>,
    sourcePages: MutableState<List<SpaceProjectSourcePage>?>,
    sourceLoading: MutableState<Boolean>,
    sourceError: MutableState<JsonElement?>,
    deleting: MutableState<Boolean>,
    deleteError: MutableState<JsonElement?>,
) {
    scope.launch {
        spaceProjectsPanel_2_18_1_1(`label`, `model`, `space`, `project`, `createPath`, `codeLoadedFor`, `codeBrowsePath`, `codeDirs`, `codeLoading`, `codeError`, `sourceLoadedFor`, `sourceCursor`, `sourcePages`, `sourceLoading`, `sourceError`, `deleting`, `deleteError`)
    }
}

/**
 * Takes no per-click value and no leading holder. model and space head the list, followed by every
 * shared holder in the panel's usual order.
 */
fun `spaceProjectsPanel_lambda_104_lambda_103_lambda_102`(
    scope: CoroutineScope,
    model: ChatModel,
    space: String,
    project: MutableState<JsonElement?>,
    label: MutableState<String?>,
    createPath: MutableState<String?>,
    codeLoadedFor: MutableState<String?>,
    codeBrowsePath: MutableState<String?>,
    codeDirs: MutableState<List<SpaceProjectCodeEntry>?>,
    codeLoading: MutableState<Boolean>,
    codeError: MutableState<JsonElement?>,
    sourceLoadedFor: MutableState<String?>,
    sourceCursor: MutableState<String?>,
    sourcePages: MutableState<List<SpaceProjectSourcePage>?>,
    sourceLoading: MutableState<Boolean>,
    sourceError: MutableState<JsonElement?>,
    deleting: MutableState<Boolean>,
    deleteError: MutableState<JsonElement?>,
) {
    // Each launch is independent. Two quick clicks start two coroutines that write the same
    // holders, and nothing here orders or cancels them.
    scope.launch {
        spaceProjectsPanel_2_20_1_1(`model`, `space`, `project`, `label`, `createPath`, `codeLoadedFor`, `codeBrowsePath`, `codeDirs`, `codeLoading`, `codeError`, `sourceLoadedFor`, `sourceCursor`, `sourcePages`, `sourceLoading`, `sourceError`, `deleting`, `deleteError`)
    }
}
