package ai.selrira.chief.places.caps

import ai.selrira.chief.client.ChiefError
import ai.selrira.chief.client.places.CapChange
import ai.selrira.chief.client.places.CapPendingChange
import ai.selrira.chief.client.places.CapsApi
import ai.selrira.chief.contract.Boundary
import ai.selrira.chief.contract.pre
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * Holds the capabilities page and the actions taken on its caps.
 */
class CapsModel(@JvmField val scope: CoroutineScope) {
    @JvmField
    var api: CapsApi? = null

    @JvmField
    var reviewJob: Job? = null

    suspend fun change(item: CapItem, change: CapChange) {
        pre(item.kind == CapItem.Kind.MADE && item.capId != null) { "a cap the person made" }
        val capId = item.capId ?: return
        val client = api ?: return
        // A second action while one runs is dropped, not queued.
        if (acting || working) return
        when (val done = sent { client.change(capId, change) }) {
            is CapsOutcome.Refused -> actionFailure = done.error
            is CapsOutcome.Value -> {
                load(client)
                outcome = change.words()
            }
        }
        checkInvariant()
    }

    /**
     * Shares a cap the person made. The share link is fetched right after.
     * The link's own failure does not erase the share that happened.
     */
    suspend fun changeShare(item: CapItem, change: ShareChange) {
        pre(item.kind == CapItem.Kind.MADE && item.capId != null) { "a cap the person made" }
        val capId = item.capId ?: return
        val client = api ?: return
        if (acting || working) return
        val done = sent { change.change(client, capId) }
        when (done) {
            is CapsOutcome.Refused -> {
                actionFailure = done.error
                checkInvariant()
                return
            }
            is CapsOutcome.Value -> outcome = done.value
        }
        // While the link is fetched, working blocks every other action. The finally clears it even
        // if the fetch throws.
        working = true
        val link = try {
            attempt { client.shareLink(capId) }
        } finally {
            working = false
        }
        // The link is kept only if the same cap is still chosen and the fetch succeeded. A failed
        // link leaves the share's outcome in place.
        if (chosen?.capId == capId && link is CapsOutcome.Value) {
            shareLink = CapsPart.Ready(link.value)
        }
        checkInvariant()
    }

    /**
     * Keeps a held cap given by a link and a label. Returns whether it was kept.
     */
    suspend fun addHeld(link: String, label: String): Boolean {
        pre(link.isNotBlank() && label.isNotBlank()) { "a link and a label" }
        val client = api ?: return false
        if (acting || working) return false
        return when (val done = sent { client.addHeld(link, label) }) {
            is CapsOutcome.Refused -> {
                actionFailure = done.error
                checkInvariant()
                false
            }
            is CapsOutcome.Value -> {
                load(client)
                // An empty label reads "Kept it. Your agents can use it now."
                val named = done.value.label.ifEmpty { "it" }
                outcome = "Kept $named. Your agents can use it now."
                checkInvariant()
                true
            }
        }
    }

    fun openChange(change: CapPendingChange) {
        val capId = chosen?.capId
        pre(
            capId != null &&
                page.value?.changes?.any { it.versionId == change.versionId } == true,
        ) { "a change the chosen cap waits on" }
        pre(!acting && !working) { "one action at a time" }
        val client = api ?: return
        // Only the newest review job may write the review.
        reviewJob?.cancel()
        // A tried value tied to a version is dropped. One without a version is kept.
        if (tried?.versionId != null) tried = null
        reviewing = change
        review = CapsPart.Loading
        outcome = null
        actionFailure = null
        reviewJob = scope.launch {
            // The context is read once here so the catch blocks test this job's own state. A job
            // cancelled by a newer open or close leaves the review untouched.
            val context = currentCoroutineContext()
            // A failed or cancelled read turns a still-loading review of this change into a failure.
            try {
                try {
                    val read = attempt { client.review(capId, change) }
                    // A stale read never overwrites the review of a change opened later, or one
                    // from a cancelled job.
                    if (reviewing?.versionId == change.versionId && currentCoroutineContext().isActive) {
                        review = read.part()
                    }
                    checkInvariant()
                } catch (e: Throwable) {
                    if (Boundary.fails(e)) {
                        try {
                            if (context.isActive) {
                                if (reviewing?.versionId == change.versionId && review is CapsPart.Loading) {
                                    review = CapsPart.Failed(ChiefError.wentWrong())
                                }
                            }
                        } catch (contained: Throwable) {
                            // Only errors the Boundary contains are swallowed here. The original
                            // error is still rethrown below.
                            if (!Boundary.contains(contained)) throw contained
                        }
                    }
                    throw e
                }
            } catch (e: CancellationException) {
                if (context.isActive) {
                    try {
                        if (reviewing?.versionId == change.versionId && review is CapsPart.Loading) {
                            review = CapsPart.Failed(ChiefError.wentWrong())
                        }
                    } catch (contained: Throwable) {
                        if (!Boundary.contains(contained)) throw contained
                    }
                }
                throw e
            }
        }
        checkInvariant()
    }

    fun closeChange() {
        pre(!working) { "a change being used is not left" }
        closeReview()
        checkInvariant()
    }
}
