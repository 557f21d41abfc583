/*
 * Shows the keys area for one API client: it keeps a single KeysModel in a ViewModel holder, hands
 * it the current sync engine, and picks the page to draw from the model's state. Pages are chosen
 * in a fixed order: assistant, cap gallery, key detail, service, computer, then the connections
 * list. When the app resumes, it finishes any browser flow the model recorded as pending. The list
 * and computer pages share one undo holder, so their removals wait in the snackbar.
 */
package ai.selrira.chief.places.keys

import ai.selrira.chief.client.ChiefApi
import ai.selrira.chief.guard.BackHandler
import ai.selrira.chief.guard.LaunchedEffect
import ai.selrira.chief.guard.LifecycleEventEffect
import ai.selrira.chief.guard.PullToRefreshBox
import ai.selrira.chief.guard.rememberCoroutineScope
import ai.selrira.chief.places.caps.CapGalleryPage
import ai.selrira.chief.places.caps.PrefsBuilderMemory
import ai.selrira.chief.places.manage.rememberManageTips
import ai.selrira.chief.places.spaces.LocalSpacesModel
import ai.selrira.chief.shell.LocalAddCap
import ai.selrira.chief.theme.UndoHolds
import ai.selrira.chief.theme.UndoSnackbar

import android.content.Context

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.viewmodel.compose.viewModel

import kotlinx.coroutines.launch

// The holder is a ViewModel, so the keys model and its scope outlive the screens shown here.
@Composable
fun KeysPlace(api: ChiefApi) {
  // The key includes the identity of api, so a different client instance gets its own holder and
  // model rather than reusing the old one.
  val holder: KeysHolder = viewModel(
    key = "keys-${System.identityHashCode(api)}",
    initializer = { KeysHolder() },
  )
  val spaces = LocalSpacesModel.current
  val engine = spaces?.sync
  // The model is built once per holder with the holder's scope and reused on later recompositions.
  // Sync is reassigned every time, so it follows the current spaces model and may be null.
  var model = holder.model
  if (model == null) {
    model = KeysModel(api, scope = holder.scope)
    holder.model = model
  }
  model.sync = engine

  val activityCtx = LocalContext.current
  val browser = remember(model, activityCtx) { KeysBrowser(activityCtx, model) }
  val scope = rememberCoroutineScope()
  var adding by remember { mutableStateOf(false) }
  var capGallery by remember { mutableStateOf<String?>(null) }
  val addCap = LocalAddCap.current

  // The phase check skips the load when the model is already LOADED, so a reused model keeps its
  // data.
  LaunchedEffect(model) { if (model.phase != KeysModel.Phase.LOADED) model.load() }

  // Back from the browser: finish the flow the model was waiting on.
  LifecycleEventEffect(Lifecycle.Event.ON_RESUME) {
    // Clearing awaitingReturn before launching means a second resume finds null and cannot finish
    // the same flow twice.
    val flow = model.awaitingReturn ?: return@LifecycleEventEffect
    model.awaitingReturn = null
    // The return is handled in the holder's scope, not the composition's.
    holder.scope.launch {
      // An open service page (with no key page over it) takes the return itself.
      val svc = model.service
      if (svc != null && model.detail == null) svc.cameBack() else model.cameBack(flow)
    }
  }

  // Hands the assistant its stored builder memory.
  LaunchedEffect(model) {
    val prefs = activityCtx.getSharedPreferences("chief.builder", Context.MODE_PRIVATE)
    model.keepAssistant(PrefsBuilderMemory(prefs))
  }
  val manageTips = rememberManageTips(api)
  // Removals wait in the undo snackbar before they go through.
  val holds = remember(holder.scope) { UndoHolds(holder.scope) }

  val detailKey = model.detail
  val serviceName = model.service
  val computerSon = model.computer

  when {
    // The assistant is checked first, so it covers every other page until closeAssistant runs,
    // either from its own controls or from back.
    model.assisting -> {
      BackHandler { model.closeAssistant() }
      KeyAssistantPage(model, browser, holder.scope)
    }
    // The gallery is checked before the detail and service pages that open it, so it covers them
    // until its callback sets capGallery back to null.
    capGallery != null -> CapGalleryPage(api, capGallery!!, holder.scope) { capGallery = null }
    detailKey != null ->
      KeyDetailPage(model, detailKey, browser, holder.scope) { capGallery = it }
    serviceName != null ->
      ServicePage(model, serviceName, browser, holder.scope) { capGallery = it }
    computerSon != null -> {
      Box(Modifier.fillMaxSize()) {
        ComputerPage(model, computerSon, browser, holder.scope, holds)
        UndoSnackbar(holds, Modifier.align(Alignment.BottomCenter))
      }
    }
    else -> {
      // Only the pull gesture drives the spinner; loads the model starts on its own don't show it.
      var refreshing by remember { mutableStateOf(false) }
      PullToRefreshBox(
        isRefreshing = refreshing,
        onRefresh = {
          refreshing = true
          scope.launch {
            // Finally resets the spinner whether load returns or throws, so a failed refresh does
            // not leave it spinning.
            try { model.load() } finally { refreshing = false }
          }
        },
        modifier = Modifier.fillMaxSize(),
      ) {
        ConnectionsListPage(model, browser, holder.scope, manageTips, holds, addCap) { adding = true }
        UndoSnackbar(holds, Modifier.align(Alignment.BottomCenter))
      }
      if (adding) {
        KeyConnectSheet(model, browser, holder.scope) { adding = false }
      }
    }
  }
}
