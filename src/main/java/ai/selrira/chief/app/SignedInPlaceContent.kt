/*
 * Renders the screen for the current signed-in navigation slot, handing it its part of the app
 * model and the session's places state. Some slots share one screen and differ only in the part
 * passed: AgentsPart for agents, MemoryPart for memory. Callbacks are wrapped in remember keyed on
 * the model (and on the context where it is used), so the same lambda survives recomposition until
 * a key changes.
 */
package ai.selrira.chief.app

import ai.selrira.chief.places.access.AccessPlace
import ai.selrira.chief.places.agents.AgentsPart
import ai.selrira.chief.places.agents.AgentsPlace
import ai.selrira.chief.places.agents.SyncedFoldersPage
import ai.selrira.chief.places.caps.CapsPlace
import ai.selrira.chief.places.keys.KeysPlace
import ai.selrira.chief.places.memory.MemoryPart
import ai.selrira.chief.places.memory.MemoryPlace
import ai.selrira.chief.places.spaces.SpacesPlace
import ai.selrira.chief.places.stream.StreamPlace
import ai.selrira.chief.places.world.WorldPlace
import ai.selrira.chief.shell.Place
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext

/** Selects the screen for each signed-in navigation slot. */
@Composable
fun SignedInPlaceContent(model: ChiefAppModel, showComputerSignIn: (String) -> Unit, place: Place) {
  val session = model.session.places
  val context = LocalContext.current
  when (place) {
    // agentsLinks is not remembered, so it is called again on every recomposition.
    Place.AGENTS -> AgentsPlace(model.agents, session, AgentsPart.AGENTS, agentsLinks(model, showComputerSignIn))
    Place.SESSIONS -> AgentsPlace(model.agents, session, AgentsPart.SESSIONS, agentsLinks(model, showComputerSignIn))
    Place.COMPUTERS -> AgentsPlace(model.agents, session, AgentsPart.COMPUTERS, agentsLinks(model, showComputerSignIn))
    Place.MESSAGES -> AgentsPlace(model.agents, session, AgentsPart.MESSAGES, agentsLinks(model, showComputerSignIn))
    // Both callbacks do nothing on a null id or address.
    Place.PEOPLE -> AccessPlace(
      model.access,
      session,
      model.chat.spaces,
      remember(model) { { id -> id?.let(model::openSpaceChat) } },
      remember(model) { { address, name -> address?.let { model.openCard(it, name) } } },
    )
    // The trailing lambda renders an item picked here through ItemPlace.
    Place.WORLD -> {
      WorldPlace(
        model.world,
        session,
        remember(model, context) { { target -> openFromWorld(model, context, target) } },
      ) { item ->
        ItemPlace(model, session, showComputerSignIn, item)
      }
    }
    // Only MEMORY gets an open-space callback; PROJECTS uses the same screen without one.
    Place.MEMORY -> MemoryPlace(model.memory, session, MemoryPart.MEMORY, remember(model) { { id -> model.openSpace(id) } })
    Place.PROJECTS -> MemoryPlace(model.memory, session, MemoryPart.PROJECTS)
    // Each caps state comes with a callback that clears it to null or false, so the screen can
    // dismiss it.
    Place.CAPS -> CapsPlace(
      session,
      model.capsOpening, remember(model) { { model.capsOpening = null } }, remember(model) { { model.openShared() } },
      model.capsMakingFor, remember(model) { { model.capsMakingFor = null } },
      model.capsAdding, remember(model) { { model.capsAdding = false } }, remember(model) { { captain -> model.openGuest(captain) } },
    )
    Place.SPACES -> SpacesPlace(model.chat)
    Place.KEYS -> KeysPlace(session)
    Place.FOLDERS -> SyncedFoldersPage(session)
    // ACTIVITY also gets the model's counts.
    Place.ACTIVITY -> StreamPlace(model.stream, session, model.counts)
    // These places show nothing here.
    Place.CONVERSATIONS, Place.WAITING, Place.BOARD, Place.MANAGE -> Unit
  }
}
