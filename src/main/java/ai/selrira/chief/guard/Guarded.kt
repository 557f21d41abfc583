package ai.selrira.chief.guard

import ai.selrira.chief.contract.Boundary
import ai.selrira.chief.contract.RestartPause
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContract
import androidx.compose.foundation.Indication
import androidx.compose.foundation.clickable as clickableModifier
import androidx.compose.foundation.combinedClickable as combinedClickableModifier
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.selection.selectable as selectableModifier
import androidx.compose.foundation.selection.toggleable as toggleableModifier
import androidx.compose.foundation.text.KeyboardActionScope
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CheckboxColors
import androidx.compose.material3.CheckboxDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MenuDefaults
import androidx.compose.material3.RadioButtonColors
import androidx.compose.material3.RadioButtonDefaults
import androidx.compose.material3.SwitchColors
import androidx.compose.material3.SwitchDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusState
import androidx.compose.ui.focus.onFocusChanged as onFocusChangedModifier
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.onKeyEvent as onKeyEventModifier
import androidx.compose.ui.input.key.onPreviewKeyEvent as onPreviewKeyEventModifier
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.input.pointer.pointerInput as pointerInputModifier
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.onGloballyPositioned as onGloballyPositionedModifier
import androidx.compose.ui.layout.onSizeChanged as onSizeChangedModifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.clearAndSetSemantics as clearAndSetSemanticsModifier
import androidx.compose.ui.semantics.semantics as semanticsModifier
import androidx.compose.ui.unit.IntSize
import androidx.lifecycle.Lifecycle
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay

/*
 * Compose effects, callbacks and controls whose work is contained by [Boundary].
 *
 * A failure that [Boundary] contains ends the work that threw it; anything else
 * is rethrown unchanged.
 */

/**
 * Runs [block] in its own coroutine scope, containing what it throws.
 *
 * A failure [Boundary] contains is booked with [Boundary.workEnded]; any other
 * failure is rethrown.
 */
suspend fun effect(block: suspend CoroutineScope.() -> Unit) {
    try {
        // The block gets its own scope, so a failure in any coroutine it launches surfaces here:
        // coroutineScope rethrows a child's failure once all its children have ended. A launch
        // made straight into the caller's scope would bypass this catch.
        coroutineScope { block() }
    } catch (caught: Throwable) {
        // A contained failure returns normally, so the effect's coroutine completes instead of
        // failing. A failure that is not contained leaves exactly as it was thrown.
        if (Boundary.contains(caught)) Boundary.workEnded() else throw caught
    }
}

/**
 * [androidx.compose.runtime.LaunchedEffect], contained: the block runs through
 * [effect].
 */
@Composable
fun LaunchedEffect(key1: Any?, block: suspend CoroutineScope.() -> Unit) {
    androidx.compose.runtime.LaunchedEffect(key1) { effect(block) }
}

/** [androidx.compose.runtime.LaunchedEffect], contained — two keys. */
@Composable
fun LaunchedEffect(key1: Any?, key2: Any?, block: suspend CoroutineScope.() -> Unit) {
    androidx.compose.runtime.LaunchedEffect(key1, key2) { effect(block) }
}

/** [androidx.compose.runtime.LaunchedEffect], contained — three keys. */
@Composable
fun LaunchedEffect(key1: Any?, key2: Any?, key3: Any?, block: suspend CoroutineScope.() -> Unit) {
    androidx.compose.runtime.LaunchedEffect(key1, key2, key3) { effect(block) }
}

/** [androidx.compose.runtime.LaunchedEffect], contained — any number of keys. */
@Composable
fun LaunchedEffect(vararg keys: Any?, block: suspend CoroutineScope.() -> Unit) {
    // The keys are spread back out. A change to any one of them restarts the block.
    androidx.compose.runtime.LaunchedEffect(*keys) { effect(block) }
}

/**
 * [androidx.compose.runtime.rememberCoroutineScope], contained.
 *
 * The returned scope keeps the composition's context, runs its children under a
 * supervisor job parented to the composition's job, and carries [Boundary.work],
 * so a launch made from it is contained as well. It is remembered for as long as
 * the composition's scope stays the same.
 */
@Composable
fun rememberCoroutineScope(): CoroutineScope {
    val actual = androidx.compose.runtime.rememberCoroutineScope()
    // Keyed on the composition's scope, so recomposition reuses one scope. A new scope each time
    // would create another SupervisorJob, and the children launched under earlier ones would be
    // left behind.
    return remember(actual) {
        // The SupervisorJob replaces the composition's Job in the context, since both share the
        // Job key. It is parented explicitly so that leaving the composition still cancels every
        // launch, while one failing child does not cancel its siblings. Boundary.work comes last,
        // so it overrides any element with the same key already in the composition's context.
        CoroutineScope(actual.coroutineContext + SupervisorJob(actual.coroutineContext[Job]) + Boundary.work)
    }
}

/**
 * Runs a pointer input [block], contained.
 *
 * When the block fails with something [Boundary] contains, the failure is booked
 * with [Boundary.workEnded] and the block is started again after the pause
 * [RestartPause] gives. It returns once the block completes.
 */
suspend fun gestures(scope: PointerInputScope, block: suspend PointerInputScope.() -> Unit) {
    // Created once, outside the loop, so every restart within this call goes through the same
    // instance.
    val restart = RestartPause(100L, 5_000L)
    while (true) {
        try {
            scope.block()
            // The loop ends only here or by a throw. Without this return, a block that finished
            // normally would be run again.
            return
        } catch (caught: Throwable) {
            // A failure that is not contained ends this call, and with it the pointer input.
            if (!Boundary.contains(caught)) throw caught
            Boundary.workEnded()
            // The pause keeps a block that fails at once from restarting in a tight loop. The
            // delay sits in the catch, outside the try, so cancelling the pointer input during the
            // pause ends the call instead of being caught.
            delay(restart.after(0))
        }
    }
}

/**
 * [androidx.lifecycle.compose.LifecycleEventEffect], contained: a failure of
 * [onEvent] that [Boundary] contains is booked with [Boundary.workEnded].
 */
@Composable
fun LifecycleEventEffect(event: Lifecycle.Event, onEvent: () -> Unit) {
    // The callback is not suspending, so the catch around it covers all of its work.
    androidx.lifecycle.compose.LifecycleEventEffect(event) {
        try {
            onEvent()
        } catch (caught: Throwable) {
            if (Boundary.contains(caught)) Boundary.workEnded() else throw caught
        }
    }
}

/**
 * [androidx.activity.compose.rememberLauncherForActivityResult], contained: the
 * result callback is wrapped in [GuardedChange].
 */
@Composable
fun <I, O> rememberLauncherForActivityResult(
    contract: ActivityResultContract<I, O>,
    onResult: (O) -> Unit,
): ManagedActivityResultLauncher<I, O> =
    androidx.activity.compose.rememberLauncherForActivityResult(contract, GuardedChange(onResult))

/** [androidx.activity.compose.BackHandler], contained: [onBack] is wrapped in [GuardedAct]. */
@Composable
fun BackHandler(enabled: Boolean = true, onBack: () -> Unit) =
    androidx.activity.compose.BackHandler(enabled, GuardedAct(onBack))

fun Modifier.clickable(
    enabled: Boolean = true,
    onClickLabel: String? = null,
    role: Role? = null,
    onClick: () -> Unit,
): Modifier =
    clickableModifier(enabled, onClickLabel, role, onClick = GuardedAct(onClick))

fun Modifier.clickable(
    interactionSource: MutableInteractionSource?,
    indication: Indication?,
    enabled: Boolean = true,
    onClickLabel: String? = null,
    role: Role? = null,
    onClick: () -> Unit,
): Modifier =
    clickableModifier(interactionSource, indication, enabled, onClickLabel, role, GuardedAct(onClick))

/**
 * A null onLongClick stays null, so no long-click handling is added. A given one is wrapped like
 * onClick.
 */
fun Modifier.combinedClickable(
    enabled: Boolean = true,
    onClickLabel: String? = null,
    role: Role? = null,
    onLongClickLabel: String? = null,
    onLongClick: (() -> Unit)? = null,
    onClick: () -> Unit,
): Modifier =
    combinedClickableModifier(
        enabled = enabled,
        onClickLabel = onClickLabel,
        role = role,
        onLongClickLabel = onLongClickLabel,
        onLongClick = onLongClick?.let { GuardedAct(it) },
        onClick = GuardedAct(onClick),
    )

fun Modifier.selectable(
    selected: Boolean,
    enabled: Boolean = true,
    role: Role? = null,
    onClick: () -> Unit,
): Modifier =
    selectableModifier(selected, enabled, role, GuardedAct(onClick))

/**
 * Unlike the foundation version, enabled and role have no defaults here, so every caller passes
 * them.
 */
fun Modifier.toggleable(
    value: Boolean,
    enabled: Boolean,
    role: Role?,
    onValueChange: (Boolean) -> Unit,
): Modifier =
    toggleableModifier(value, enabled, role, GuardedChange(onValueChange))

/**
 * The block runs through gestures, which restarts it after contained failures. A key change still
 * cancels and restarts it as pointerInput does.
 */
fun Modifier.pointerInput(
    key1: Any?,
    block: suspend PointerInputScope.() -> Unit,
): Modifier =
    pointerInputModifier(key1) { gestures(this, block) }

fun Modifier.pointerInput(
    key1: Any?,
    key2: Any?,
    block: suspend PointerInputScope.() -> Unit,
): Modifier =
    pointerInputModifier(key1, key2) { gestures(this, block) }

/**
 * The keys are spread back out, so they compare as they would with the foundation call.
 */
fun Modifier.pointerInput(
    vararg keys: Any?,
    block: suspend PointerInputScope.() -> Unit,
): Modifier =
    pointerInputModifier(*keys) { gestures(this, block) }

/**
 * Wraps a keyboard action so a failure [Boundary] contains is booked with
 * [Boundary.workEnded] instead of propagating; null stays null.
 */
fun ((KeyboardActionScope.() -> Unit)?).guardedAction(): (KeyboardActionScope.() -> Unit)? {
    // A missing action stays null instead of being wrapped, so the field's default handling for
    // that action still runs.
    if (this == null) return null
    return {
        try {
            // The outer this is the wrapped action. The inner this is the KeyboardActionScope
            // passed to the new lambda, which is handed on as the receiver.
            this@guardedAction(this)
        } catch (caught: Throwable) {
            if (Boundary.contains(caught)) Boundary.workEnded() else throw caught
        }
    }
}

/** [KeyboardActions], contained: each given action goes through [guardedAction]. */
fun KeyboardActions(
    onDone: (KeyboardActionScope.() -> Unit)? = null,
    onGo: (KeyboardActionScope.() -> Unit)? = null,
    onNext: (KeyboardActionScope.() -> Unit)? = null,
    onPrevious: (KeyboardActionScope.() -> Unit)? = null,
    onSearch: (KeyboardActionScope.() -> Unit)? = null,
    onSend: (KeyboardActionScope.() -> Unit)? = null,
): KeyboardActions = androidx.compose.foundation.text.KeyboardActions(
    onDone = onDone.guardedAction(),
    onGo = onGo.guardedAction(),
    onNext = onNext.guardedAction(),
    onPrevious = onPrevious.guardedAction(),
    onSearch = onSearch.guardedAction(),
    onSend = onSend.guardedAction(),
)

/**
 * [Modifier.onKeyEvent], contained. The returned flag defaults to "consumed", so
 * a handler that fails swallows the key.
 */
fun Modifier.onKeyEvent(onKeyEvent: (KeyEvent) -> Boolean): Modifier =
    onKeyEventModifier { delivered ->
        var consumed = true
        // A contained failure leaves consumed at true. A failure that is not contained is rethrown
        // before the return below.
        try {
            consumed = onKeyEvent(delivered)
        } catch (caught: Throwable) {
            if (Boundary.contains(caught)) Boundary.workEnded() else throw caught
        }
        // Returning true stops the key from reaching further handlers.
        consumed
    }

/** [Modifier.onPreviewKeyEvent], contained — see [onKeyEvent]. */
fun Modifier.onPreviewKeyEvent(onPreviewKeyEvent: (KeyEvent) -> Boolean): Modifier =
    onPreviewKeyEventModifier { delivered ->
        var consumed = true
        // In the preview pass, true also keeps the key from the focused child and its onKeyEvent
        // handlers.
        try {
            consumed = onPreviewKeyEvent(delivered)
        } catch (caught: Throwable) {
            if (Boundary.contains(caught)) Boundary.workEnded() else throw caught
        }
        consumed
    }

/** [Modifier.onFocusChanged], contained. */
fun Modifier.onFocusChanged(onFocusChanged: (FocusState) -> Unit): Modifier =
    onFocusChangedModifier { state ->
        try {
            onFocusChanged(state)
        } catch (caught: Throwable) {
            if (Boundary.contains(caught)) Boundary.workEnded() else throw caught
        }
    }

/**
 * [Modifier.onGloballyPositioned], contained. A failure [Boundary] contains is
 * dropped without being booked.
 */
fun Modifier.onGloballyPositioned(onGloballyPositioned: (LayoutCoordinates) -> Unit): Modifier =
    onGloballyPositionedModifier { coordinates ->
        try {
            onGloballyPositioned(coordinates)
        } catch (caught: Throwable) {
            // A contained failure just returns. The callback is invoked again on the next change.
            if (!Boundary.contains(caught)) throw caught
        }
    }

/** [Modifier.onSizeChanged], contained — see [onGloballyPositioned]. */
fun Modifier.onSizeChanged(onSizeChanged: (IntSize) -> Unit): Modifier =
    onSizeChangedModifier { size ->
        try {
            onSizeChanged(size)
        } catch (caught: Throwable) {
            if (!Boundary.contains(caught)) throw caught
        }
    }

/** [Modifier.semantics], contained: [properties] is wrapped in [GuardedProperties]. */
fun Modifier.semantics(
    mergeDescendants: Boolean = false,
    properties: SemanticsPropertyReceiver.() -> Unit,
): Modifier = semanticsModifier(mergeDescendants, GuardedProperties(properties))

/** [Modifier.clearAndSetSemantics], contained — see [semantics]. */
fun Modifier.clearAndSetSemantics(properties: SemanticsPropertyReceiver.() -> Unit): Modifier =
    clearAndSetSemanticsModifier(GuardedProperties(properties))

/**
 * [androidx.compose.ui.semantics.CustomAccessibilityAction], contained. An action
 * that fails with something [Boundary] contains is booked with
 * [Boundary.workEnded] and reported as handled.
 */
fun CustomAccessibilityAction(
    label: String,
    action: () -> Boolean,
): androidx.compose.ui.semantics.CustomAccessibilityAction =
    androidx.compose.ui.semantics.CustomAccessibilityAction(label) {
        try {
            // On success, the action's own result is what gets reported.
            action()
        } catch (caught: Throwable) {
            // This if is a statement. Its value is discarded, and only a contained failure gets
            // past it.
            if (Boundary.contains(caught)) Boundary.workEnded() else throw caught
            // The catch's value: a contained failure is reported as handled.
            true
        }
    }

/**
 * [androidx.compose.material3.TextButton], contained: onClick is wrapped in GuardedAct, and the
 * other arguments are passed on unchanged.
 */
@Composable
fun TextButton(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    contentPadding: PaddingValues = ButtonDefaults.TextButtonContentPadding,
    content: @Composable RowScope.() -> Unit,
) =
    androidx.compose.material3.TextButton(onClick = GuardedAct(onClick), modifier = modifier, enabled = enabled, contentPadding = contentPadding, content = content)

/** [androidx.compose.material3.DropdownMenuItem], contained: [onClick] is wrapped in [GuardedAct]. */
@Composable
fun DropdownMenuItem(
    text: @Composable () -> Unit,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    leadingIcon: (@Composable () -> Unit)? = null,
    trailingIcon: (@Composable () -> Unit)? = null,
    enabled: Boolean = true,
    contentPadding: PaddingValues = MenuDefaults.DropdownMenuItemContentPadding,
) =
    androidx.compose.material3.DropdownMenuItem(text, GuardedAct(onClick), modifier, leadingIcon, trailingIcon, enabled, contentPadding = contentPadding)

/**
 * [androidx.compose.material3.Checkbox], contained: a given [onCheckedChange] is
 * wrapped in [GuardedChange]; null is passed on as null.
 */
@Composable
fun Checkbox(
    checked: Boolean,
    onCheckedChange: ((Boolean) -> Unit)?,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    colors: CheckboxColors = CheckboxDefaults.colors(),
) = androidx.compose.material3.Checkbox(
    checked = checked,
    onCheckedChange = onCheckedChange?.let { GuardedChange(it) },
    modifier = modifier,
    enabled = enabled,
    colors = colors,
)

/**
 * [androidx.compose.material3.RadioButton], contained: a given [onClick] is
 * wrapped in [GuardedAct]; null is passed on as null.
 */
@Composable
fun RadioButton(
    selected: Boolean,
    onClick: (() -> Unit)?,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    colors: RadioButtonColors = RadioButtonDefaults.colors(),
) = androidx.compose.material3.RadioButton(
    selected = selected,
    onClick = onClick?.let { GuardedAct(it) },
    modifier = modifier,
    enabled = enabled,
    colors = colors,
)

/**
 * [androidx.compose.material3.Switch], contained: a given [onCheckedChange] is
 * wrapped in [GuardedChange]; null is passed on as null.
 */
@Composable
fun Switch(
    checked: Boolean,
    onCheckedChange: ((Boolean) -> Unit)?,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    colors: SwitchColors = SwitchDefaults.colors(),
) {
    // A null handler is passed on as null, which leaves the Switch non-interactive.
    val change = onCheckedChange?.let { GuardedChange(it) }
    androidx.compose.material3.Switch(
        checked = checked,
        onCheckedChange = change,
        modifier = modifier,
        enabled = enabled,
        colors = colors,
    )
}

/**
 * [androidx.compose.material3.pulltorefresh.PullToRefreshBox], contained:
 * [onRefresh] is wrapped in [GuardedAct].
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun PullToRefreshBox(
    isRefreshing: Boolean,
    onRefresh: () -> Unit,
    modifier: Modifier = Modifier,
    content: @Composable BoxScope.() -> Unit,
) = androidx.compose.material3.pulltorefresh.PullToRefreshBox(isRefreshing, GuardedAct(onRefresh), modifier, content = content)
