/*
 * Keeps a freshness event stream open for a conversation coordinator and reconnects until the
 * scope, the coordinator or the network stops it. Each connection resumes from the coordinator's
 * cursor, or starts without it after two unreadable failures. Frames are parsed and routed by
 * event name: change frames reach coordinator.change and mark the feed ready, while other frames
 * reconcile, end the connection, suspend the feed or update the sidebar version. The caller owns
 * the unreadable and failures counters, which persist across calls, and failures sets the backoff
 * between connections.
 */
package ai.selrira.chief.places.chat

import ai.selrira.chief.client.ChiefError
import ai.selrira.chief.client.ChiefJson
import ai.selrira.chief.client.Journey
import ai.selrira.chief.client.JourneyOutcome
import ai.selrira.chief.client.JourneyReporter
import ai.selrira.chief.client.array
import ai.selrira.chief.client.bool
import ai.selrira.chief.client.get
import ai.selrira.chief.client.places.ChangeFrame
import ai.selrira.chief.client.places.ConversationHistoryHead
import ai.selrira.chief.contract.Boundary

import android.os.SystemClock

import java.util.concurrent.CancellationException

import kotlin.coroutines.coroutineContext
import kotlin.jvm.internal.Ref

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

/**
 * The freshness feed connection: connect, follow the frames, and reconnect
 * with a backoff after every close or failure.
 */
internal class ReconnectLoop(
    private val coordinator: ConversationFreshnessCoordinator,
    private val unreadable: Ref.IntRef,
    private val failures: Ref.IntRef,
) {
    /**
     * Runs while the scope is active, the coordinator is running and the
     * network is available. A session-ending error suspends the feed and
     * returns; a boundary failure is rethrown after history is woken.
     */
    suspend fun run(scope: CoroutineScope) {
        // Checked before each connection; a stream that closes normally falls through to the
        // backoff at the bottom and loops again.
        while (scope.isActive && coordinator.running && coordinator.networkAvailable) {
            // After repeated unreadable frames, connect without the stored
            // cursor so the server starts fresh.
            val cold = unreadable.element >= 2 && coordinator.cursor != null
            // Set once this connection delivers a change; it decides whether a change starts fresh
            // and whether the attempt is left unsettled when the stream closes.
            var accepted = false
            // Stamped at connect time so progress is measured from this attempt, not from the
            // previous connection's last frame.
            coordinator.feedProgressAt = SystemClock.elapsedRealtime()
            val attempt = JourneyReporter.begin(Journey.CHAT_LIVE)
            try {
                coordinator.api.core
                    .events(
                        "/api/v1/conversations/freshness/events",
                        if (cold) null else coordinator.cursor,
                        listOf(
                            "changes" to "1",
                            "expectedAccount" to coordinator.account,
                        ),
                        attempt,
                    )
                    .collect { event ->
                        if (event.data.length > 1048576) throw ChiefError.unreadable("freshness frame")
                        // Frames longer than 1048576 characters are rejected before parsing as
                        // unreadable, which counts toward a cold reconnect.
                        val data = ChiefJson.parse(event.data, "freshness frame")
                        when (event.event) {
                            "ready" -> {
                                // With no stored cursor, a ready frame triggers a reconcile; with
                                // a cursor it is ignored.
                                if (coordinator.cursor == null) coordinator.reconcile()
                                return@collect
                            }
                            // The subscription expired: reconcile and end this
                            // connection so the loop reconnects.
                            "auth", "reconnect" -> {
                                coordinator.feedReady = false
                                coordinator.reconcile()
                                // The throw ends collection and lands in the ChiefError handler,
                                // which fails the attempt and, unless the error ends the session,
                                // counts a failure and backs off.
                                throw ChiefError(ChiefError.Code.UNAVAILABLE, "Reconnect the expired event subscription using the current session.")
                            }
                            // Access was refused: the feed stands down.
                            "access" -> {
                                attempt.fail(JourneyOutcome.REFUSED)
                                // return@collect only skips the rest of this frame, so later
                                // frames on the stream are still read.
                                coordinator.suspendFeed()
                                return@collect
                            }
                            "sidebar" -> {
                                // The version is used only if it parses as a Long from 0 to
                                // 9007199254740991; anything else drops the frame without a
                                // notice.
                                data.get("version")?.toString()?.toLongOrNull()?.takeIf { it in 0L..9007199254740991L }?.let { version ->
                                    coordinator.announce { heard ->
                                        if (version != coordinator.sidebarVersion) {
                                            // Listeners hear sidebarChanged only when the version
                                            // differs from the stored one, so a repeated version
                                            // is silent.
                                            coordinator.sidebarVersion = version
                                            heard.sidebarChanged()
                                        }
                                    }
                                }
                                return@collect
                            }
                            "change" -> {}
                            else -> {
                                // An unknown frame reconciles rather than being
                                // trusted, when it asks for a rescan or names
                                // any conversation.
                                if (data.get("rescan_required").bool == true) coordinator.reconcile()
                                val unknown = data.get("conversations").array
                                if (unknown != null) {
                                    // A list of 201 or more entries fails the whole frame as
                                    // unreadable.
                                    if (unknown.size > 200) throw ChiefError.unreadable("freshness frame")
                                    val mentions = unknown.map(ConversationHistoryHead::of)
                                    // Only a non-empty list reconciles; an empty list leaves state
                                    // unchanged.
                                    if (mentions.isNotEmpty()) coordinator.reconcile()
                                }
                                return@collect
                            }
                        }

                        // Read before feedReady is set below, so this is true only for the first
                        // change after the feed was not ready.
                        val activating = !coordinator.feedReady
                        val change = ChangeFrame.of(data, event.id)
                        // Only the first change of a cold connection starts fresh.
                        coordinator.change(change, cold && !accepted)
                        // On a cold connection, every change after the first is passed with the
                        // fresh flag false.
                        accepted = true
                        attempt.ok()

                        // A live change proves the feed is working.
                        coordinator.feedReady = true
                        coordinator.feedProgressAt = SystemClock.elapsedRealtime()
                        // Resetting both counters restarts the backoff at zero and lets the next
                        // connection use the stored cursor again.
                        failures.element = 0
                        unreadable.element = 0
                        coordinator.announce(true)
                        // The feed just became ready: wake delivery and history.
                        if (activating) {
                            // trySend does not suspend; if the channel cannot take the value, the
                            // wake is dropped.
                            coordinator.deliveryWake.trySend(Unit)
                            coordinator.historyWake.trySend(Unit)
                        }
                    }
                // A connection that carried no change leaves its attempt unsettled.
                if (!accepted) attempt.leave()
            } catch (error: CancellationException) {
                // The attempt is left unsettled and the cancellation is rethrown so it propagates.
                attempt.leave()
                throw error
            } catch (error: ChiefError) {
                attempt.fail(error)
                // A session-ending error is honoured only while the coroutine is still active.
                if (coroutineContext.isActive && error.endsSession) {
                    coordinator.suspendFeed()
                    return
                }
                if (error.code == ChiefError.Code.UNREADABLE) {
                    // For example, two unreadable failures in a row make the next pass cold when a
                    // cursor exists.
                    unreadable.element = (unreadable.element + 1).coerceAtMost(2)
                }
                // Capped at 16, which bounds the input to the backoff.
                failures.element = (failures.element + 1).coerceAtMost(16)
            } catch (error: Throwable) {
                // Throwables that are not boundary failures propagate without touching the attempt
                // or the counters.
                if (!Boundary.fails(error)) throw error
                attempt.discard()
                coordinator.feedReady = false
                unreadable.element = (unreadable.element + 1).coerceAtMost(2)
                // A failure from announce is swallowed only if it is a boundary failure, so the
                // original error is the one rethrown.
                try {
                    coordinator.announce(false)
                } catch (announceError: Throwable) {
                    if (!Boundary.contains(announceError)) throw announceError
                }
                coordinator.historyWake.trySend(Unit)
                // Rethrowing ends run; the feed is already marked not ready and history is already
                // woken.
                throw error
            }

            // After a normal close or a handled ChiefError, the feed is marked down, announced and
            // history is woken before the next try.
            coordinator.feedReady = false
            coordinator.announce(false)
            coordinator.historyWake.trySend(Unit)
            // For example, after three failed connections in a row this waits backoff(3).
            delay(ConversationFreshnessCoordinator.backoff(failures.element))
        }
    }
}
