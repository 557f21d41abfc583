package ai.selrira.chief.guard

import ai.selrira.chief.contract.Boundary
import androidx.compose.foundation.gestures.ScrollableDefaults
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyGridScope
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.AlertDialogDefaults
import androidx.compose.material3.BottomSheetDefaults
import androidx.compose.material3.SheetState
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind as composeDrawBehind
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.layout.MeasureResult
import androidx.compose.ui.layout.SubcomposeMeasureScope
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.window.DialogProperties

/**
 * Runs [body] on [scope]. A failure the [Boundary] accepts is contained and the native canvas is
 * restored to the save count it had before; any other failure escapes.
 */
internal fun drawn(scope: DrawScope, body: DrawScope.() -> Unit) {
    val canvas = scope.drawContext.canvas.nativeCanvas
    // The save count is taken before the body runs so a failure between a save and its restore can
    // be unwound, instead of leaving a clip or transform on the canvas for later drawing.
    val saveCount = canvas.saveCount
    try {
        scope.body()
    } catch (thrown: Throwable) {
        // Failures the Boundary does not accept are rethrown unchanged.
        if (!Boundary.contains(thrown)) throw thrown
        // Restores only when the body left extra saves behind; an unchanged count needs no
        // unwinding.
        if (canvas.saveCount > saveCount) canvas.restoreToCount(saveCount)
    }
}

/** A drop-in [androidx.compose.foundation.Canvas] whose [onDraw] runs under [drawn]. */
@Composable
fun Canvas(modifier: Modifier, onDraw: DrawScope.() -> Unit) {
    // The fully qualified name is required: an unqualified Canvas here would resolve to this
    // function and recurse.
    androidx.compose.foundation.Canvas(modifier) { drawn(this, onDraw) }
}

/** Draws behind the content with [onDraw], run under [drawn]. */
fun Modifier.drawBehind(onDraw: DrawScope.() -> Unit): Modifier = composeDrawBehind { drawn(this, onDraw) }

/** Appends [ContainedElement] to this modifier. */
fun Modifier.contained(): Modifier = this then ContainedElement

/**
 * A [LazyColumn] with [contained] applied, whose [content] builder runs under the [Boundary]. A
 * failure the boundary accepts ends the work; any other failure escapes.
 */
@Composable
fun LazyColumn(
    modifier: Modifier = Modifier,
    state: LazyListState = rememberLazyListState(),
    contentPadding: PaddingValues = PaddingValues(),
    verticalArrangement: Arrangement.Vertical = Arrangement.Top,
    content: LazyListScope.() -> Unit,
) {
    androidx.compose.foundation.lazy.LazyColumn(
        modifier = Modifier.contained().then(modifier),
        state = state,
        contentPadding = contentPadding,
        verticalArrangement = verticalArrangement,
        flingBehavior = ScrollableDefaults.flingBehavior(),
        content = {
            try {
                // The catch wraps only the builder call, so a failure inside it is contained here
                // and does not escape to the list.
                content()
            } catch (thrown: Throwable) {
                if (!Boundary.contains(thrown)) throw thrown
                // The contained failure is reported to the Boundary instead of escaping.
                Boundary.workEnded()
            }
        },
    )
}

/** A [LazyVerticalGrid] with [contained] applied, whose [content] builder runs under the [Boundary]. */
@Composable
fun LazyVerticalGrid(
    columns: GridCells,
    modifier: Modifier = Modifier,
    verticalArrangement: Arrangement.Vertical = Arrangement.Top,
    horizontalArrangement: Arrangement.Horizontal = Arrangement.Start,
    content: LazyGridScope.() -> Unit,
) {
    androidx.compose.foundation.lazy.grid.LazyVerticalGrid(
        columns = columns,
        modifier = Modifier.contained().then(modifier),
        verticalArrangement = verticalArrangement,
        horizontalArrangement = horizontalArrangement,
        content = {
            try {
                content()
            } catch (thrown: Throwable) {
                if (!Boundary.contains(thrown)) throw thrown
                Boundary.workEnded()
            }
        },
    )
}

/** A [androidx.compose.foundation.layout.BoxWithConstraints] with [contained] applied. */
@Composable
fun BoxWithConstraints(
    modifier: Modifier = Modifier,
    content: @Composable BoxWithConstraintsScope.() -> Unit,
) {
    androidx.compose.foundation.layout.BoxWithConstraints(Modifier.contained().then(modifier), content = content)
}

/** A [androidx.compose.ui.layout.SubcomposeLayout] with [contained] applied. */
@Composable
fun SubcomposeLayout(
    modifier: Modifier = Modifier,
    measure: SubcomposeMeasureScope.(Constraints) -> MeasureResult,
) {
    androidx.compose.ui.layout.SubcomposeLayout(Modifier.contained().then(modifier), measure)
}

/**
 * Subcomposes [content], measures every part against the incoming constraints and places each at
 * the origin. The reported size is the largest measured width and height, or the minimum
 * constraints when there is nothing to measure.
 */
@Composable
fun WhileMeasured(content: @Composable () -> Unit) {
    SubcomposeLayout { constraints ->
        val measured = subcompose(Unit, content).map { it.measure(constraints) }
        // The size covers the largest part, for example parts of 100x40 and 60x80 report 100x80.
        // With no parts it falls back to the minimum constraints, such as 0x0 under loose
        // constraints.
        val width = measured.maxOfOrNull { it.width } ?: constraints.minWidth
        val height = measured.maxOfOrNull { it.height } ?: constraints.minHeight
        // All parts share the origin and overlap, with later parts placed on top.
        layout(width, height) { measured.forEach { it.place(0, 0) } }
    }
}

/**
 * Null passes through so an absent slot stays absent instead of becoming an empty wrapper.
 */
internal fun whileMeasured(part: (@Composable () -> Unit)?): (@Composable () -> Unit)? =
    if (part == null) null else { { WhileMeasured(part) } }

/**
 * A [androidx.compose.ui.window.Dialog] whose content is composed under [WhileMeasured] and whose
 * dismiss request runs under the [Boundary].
 */
@Composable
fun Dialog(
    onDismissRequest: () -> Unit,
    properties: DialogProperties = DialogProperties(),
    content: @Composable () -> Unit,
) {
    androidx.compose.ui.window.Dialog(
        onDismissRequest = {
            try {
                onDismissRequest()
            } catch (thrown: Throwable) {
                if (!Boundary.contains(thrown)) throw thrown
                Boundary.workEnded()
            }
        },
        properties = properties,
    ) { WhileMeasured(content) }
}

/**
 * An [androidx.compose.material3.AlertDialog] whose every given content slot is composed under
 * [WhileMeasured] and whose dismiss request runs under the [Boundary].
 */
@Composable
fun AlertDialog(
    onDismissRequest: () -> Unit,
    confirmButton: @Composable () -> Unit,
    dismissButton: (@Composable () -> Unit)? = null,
    title: (@Composable () -> Unit)? = null,
    text: (@Composable () -> Unit)? = null,
    containerColor: Color = AlertDialogDefaults.containerColor,
) {
    androidx.compose.material3.AlertDialog(
        onDismissRequest = {
            try {
                onDismissRequest()
            } catch (thrown: Throwable) {
                if (!Boundary.contains(thrown)) throw thrown
                Boundary.workEnded()
            }
        },
        confirmButton = { WhileMeasured(confirmButton) },
        dismissButton = whileMeasured(dismissButton),
        title = whileMeasured(title),
        text = whileMeasured(text),
        containerColor = containerColor,
    )
}

/**
 * A [androidx.compose.material3.ModalBottomSheet] whose dismiss request runs under the [Boundary]
 * and whose content is laid out in a column composed under [WhileMeasured].
 */
@Composable
fun ModalBottomSheet(
    onDismissRequest: () -> Unit,
    sheetState: SheetState = rememberModalBottomSheetState(),
    shape: Shape = BottomSheetDefaults.ExpandedShape,
    containerColor: Color = BottomSheetDefaults.ContainerColor,
    scrimColor: Color = BottomSheetDefaults.ScrimColor,
    content: @Composable ColumnScope.() -> Unit,
) {
    androidx.compose.material3.ModalBottomSheet(
        onDismissRequest = {
            try {
                onDismissRequest()
            } catch (thrown: Throwable) {
                if (!Boundary.contains(thrown)) throw thrown
                Boundary.workEnded()
            }
        },
        sheetState = sheetState,
        shape = shape,
        containerColor = containerColor,
        scrimColor = scrimColor,
    ) {
        WhileMeasured {
            // WhileMeasured's lambda has no ColumnScope receiver, so a new Column supplies the one
            // that content needs.
            Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start, content = content)
        }
    }
}
