/*
 * A draw-modifier node reports chat timing milestones to ChatTimings. For a thread, it opens the
 * thread's measurement on attach and closes it on detach. After each draw, it reports the drawn
 * thread and how any pushed message shows. For the composer, it reports only the composer being
 * drawn. Each call swallows errors that Boundary contains and rethrows all others.
 */
package ai.selrira.chief.places.chat

import ai.selrira.chief.contract.Boundary

import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.drawscope.ContentDrawScope
import androidx.compose.ui.node.DrawModifierNode

internal class TimedNode(
    var thread: ChatThread,
    var composer: Boolean,
) : Modifier.Node(), DrawModifierNode {
    override fun ContentDrawScope.draw() {
        drawContent()
        // The thread is read once, so every report from this draw names the same thread even if an
        // update swaps the var.
        val current = thread
        try {
            if (composer) {
                ChatTimings.shared.composerDrawn(current) { current.sendDestinationProblem == null }
            } else {
                ChatTimings.shared.threadDrawn(current) { current.page != null }
            }
        } catch (e: Throwable) {
            if (!Boundary.contains(e)) throw e
        }
        if (!composer) {
            try {
                ChatTimings.shared.pushDrawn { message -> pushSource(current, message) }
            } catch (e: Throwable) {
                if (!Boundary.contains(e)) throw e
            }
        }
    }

    override fun onAttach() {
        val current = thread
        if (!composer) {
            try {
                ChatTimings.shared.threadAppeared(current)
            } catch (e: Throwable) {
                if (!Boundary.contains(e)) throw e
            }
        }
    }

    override fun onDetach() {
        val current = thread
        if (!composer) {
            try {
                ChatTimings.shared.threadLeft(current)
            } catch (e: Throwable) {
                if (!Boundary.contains(e)) throw e
            }
        }
    }
}

/**
 * How a pushed message shows in [thread]: "held" once the page has its row, "pending" while the
 * pushed words stand in its place, null while it shows neither way.
 */
private fun pushSource(thread: ChatThread, message: String): String? = when {
    // The page is checked first, so a message that is both on the page and pushed reads "held".
    // Ids match regardless of case.
    thread.page?.messages?.any { it.id.equals(message, ignoreCase = true) } == true -> "held"
    thread.pushed?.id.equals(message, ignoreCase = true) -> "pending"
    else -> null
}
