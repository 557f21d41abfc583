/*
 * Three disposable effects tie the world place to things outside the composition; each sets
 * something up when it starts and undoes it in onDispose. The bridge effect passes every message
 * from the map host's page to worldMapPageMessage, along with the model, scope, keys and three
 * states. The host effect only tears down. The lifecycle effect passes each lifecycle event of the
 * owner to worldPlaceLifecycleEvent. Both host effects reset the page handler to an empty lambda,
 * so a host that outlives the place stops reaching into it.
 */
package ai.selrira.chief.places.world

import ai.selrira.chief.contract.Drawing
import ai.selrira.chief.contract.pre
import ai.selrira.chief.guard.DropdownMenuItem
import ai.selrira.chief.guard.clickable
import ai.selrira.chief.guard.semantics
import ai.selrira.chief.theme.Chief
import ai.selrira.chief.theme.ChiefText
import ai.selrira.chief.theme.ChiefType
import ai.selrira.chief.theme.Tokens
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.heightIn
import androidx.compose.material3.DropdownMenu
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import kotlinx.coroutines.CoroutineScope
import kotlin.jvm.internal.Ref
import kotlin.math.roundToInt

// Compiled forms of WorldPlace's effects (handlers set through setOnPage, lifecycle forwarding);
// WorldPlace.2.kt and WorldMapBridge (WorldPlace.6.kt) hold the live code.

/** Routes the map page's messages while the bridge is attached, and detaches the handler on dispose. */
private fun DisposableEffectScope.worldMapBridgeEffect(
    host: WorldMapHost,
    model: WorldModel,
    info: WorldHostInfo,
    scope: CoroutineScope,
    keys: Set<*>,
    firstState: State<*>,
    secondState: State<*>,
    thirdState: State<*>
): DisposableEffectResult {
    // The handler closes over these arguments as they were when the effect started, and keeps
    // using them until the effect is disposed and run again.
    host.setOnPage { message ->
        worldMapPageMessage(host, model, info, scope, keys, firstState, secondState, thirdState, message)
    }
    return onDispose {
        host.setOnPage { }
    }
}

private fun DisposableEffectScope.worldPlaceHostEffect(host: WorldMapHost): DisposableEffectResult {
    // This effect sets nothing up; its work is all teardown. The handler is emptied first, so a
    // message that comes in while the host is being disabled is dropped.
    return onDispose {
        host.setOnPage { }
        host.disable()
        host.setProjectionOwner("")
    }
}

/** Forwards the owner's lifecycle events to the place while it is shown. */
private fun DisposableEffectScope.worldPlaceLifecycleEffect(
    owner: LifecycleOwner,
    model: WorldModel,
    scope: CoroutineScope,
    firstState: MutableState<Boolean>,
    secondState: MutableState<Boolean>
): DisposableEffectResult {
    // One flag is shared by every event this observer gets, so worldPlaceLifecycleEvent can carry
    // a state from one event to the next; each new effect starts it at false.
    val handled = Ref.BooleanRef()
    val observer = LifecycleEventObserver { source, event ->
        worldPlaceLifecycleEvent(handled, model, scope, firstState, secondState, source, event)
    }
    // A newly added observer is first sent the events that bring it up to the owner's current
    // state, so the handler runs right away.
    owner.lifecycle.addObserver(observer)
    return onDispose {
        // Removing the observer stops the owner from keeping the model and scope after the place
        // is gone.
        owner.lifecycle.removeObserver(observer)
    }
}

