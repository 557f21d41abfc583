package ai.selrira.chief.guard

import ai.selrira.chief.contract.Boundary
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.drawscope.ContentDrawScope
import androidx.compose.ui.layout.Measurable
import androidx.compose.ui.layout.MeasureResult
import androidx.compose.ui.layout.MeasureScope
import androidx.compose.ui.node.DrawModifierNode
import androidx.compose.ui.node.LayoutModifierNode
import androidx.compose.ui.unit.Constraints

// Sits between the subtree and its measuring/drawing parent. On the first
// contained throw while measuring, placing or drawing, it reports through
// ScreenBreaks.heard and from then on lays out an empty box of the minimum
// size and draws nothing.
internal class ContainedNode : Modifier.Node(), LayoutModifierNode, DrawModifierNode {
    /**
     * Never reset, so after one contained throw the node stays empty.
     */
    private var broke = false

    override fun MeasureScope.measure(
        measurable: Measurable,
        constraints: Constraints,
    ): MeasureResult =
        (if (broke) null
        else try {
            val placeable = measurable.measure(constraints)
            layout(placeable.width, placeable.height) {
                // Placement runs later than measuring, so it is guarded separately.
                if (!broke) {
                    try {
                        placeable.place(0, 0)
                    } catch (e: Throwable) {
                        if (!Boundary.contains(e)) throw e
                        // This pass keeps the measured size; later measure passes give the empty
                        // box.
                        broke = true
                        ScreenBreaks.heard()
                    }
                }
            }
        } catch (e: Throwable) {
            // Throws the Boundary does not contain propagate unchanged.
            if (!Boundary.contains(e)) throw e
            broke = true
            ScreenBreaks.heard()
            // Null falls through to the empty minimum-size layout below.
            null
        }) ?: layout(constraints.minWidth, constraints.minHeight) {}

    override fun ContentDrawScope.draw() {
        // Once broken, the subtree is not drawn at all.
        if (broke) return
        try {
            drawContent()
        } catch (e: Throwable) {
            if (!Boundary.contains(e)) throw e
            broke = true
            ScreenBreaks.heard()
        }
    }
}
