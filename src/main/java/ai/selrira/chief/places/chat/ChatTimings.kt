/*
 * Times chat journeys and turns each into JSON lines: opening a conversation (a switch), returning
 * to the front, sending a message, opening from a push, and the launch that one of these can stand
 * for. UI hooks report moments such as intent, rows shown, thread and composer drawn, appear and
 * leave, and send steps. Each open journey keeps its start time and records milliseconds since
 * then, and a coroutine deadline closes it if it never settles. Finished journeys go through
 * deliver, which posts one body of beacons, holds up to 16 lines until connect, or feeds HeroPerf
 * when that is enabled. JourneyReporter attempts resolve on a background IO scope, and connect
 * must run before intent, sendTapped or cameToFront can start anything.
 */
package ai.selrira.chief.places.chat

import ai.selrira.chief.client.ChiefError
import ai.selrira.chief.client.Journey
import ai.selrira.chief.client.JourneyAttempt
import ai.selrira.chief.client.JourneyOutcome
import ai.selrira.chief.client.JourneyReporter
import ai.selrira.chief.contract.Boundary
import ai.selrira.chief.contract.invariant
import ai.selrira.chief.contract.pre
import ai.selrira.chief.diagnostics.HeroPerf
import android.app.Activity
import android.app.ActivityManager
import android.app.Application
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import androidx.compose.runtime.mutableIntStateOf
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.put
import androidx.compose.ui.Modifier

/**
 * clock and processStart must read the same time base, since end and pushTapped subtract one from
 * the other.
 */
class ChatTimings(private val clock: () -> Long, private val processStart: () -> Long) {
    /**
     * One conversation open, from intent to its terminal line; current and composer hold
     * milliseconds after started for the first readable paint and the first writable composer, and
     * source records where the rows came from: resident, snapshot or sqlite.
     */
    private class Switch(val id: String, val key: String, val route: String, val started: Long, var attempt: JourneyAttempt?, var launch: Boolean) {
        var target: Any? = null
        var landed = false
        var current: Long? = null
        var composer: Long? = null
        var appeared = false
        var source: String? = null
        /**
         * Asked when settling and ending, so a thread with no composer can still count as landed.
         */
        var readOnly: () -> Boolean = { false }
        var deadline: Job? = null
    }

    /**
     * A return to the front, timed against the last target seen on screen.
     */
    private class Resume(val target: Any, val started: Long) { var deadline: Job? = null }

    /**
     * steps maps each step name (queued, posted, accepted, painted) to milliseconds after the tap;
     * insertion order keeps the lines in the order the steps were reached.
     */
    class Send(internal val id: String, internal val target: Any, internal val tapped: Long) {
        internal val steps = LinkedHashMap<String, Long>()
        internal var key: String? = null
        internal var canonical = false
        internal var deadline: Job? = null
    }

    /**
     * cold here means the time was charged from process start, not merely that the launch was
     * cold.
     */
    private class Push(val message: String, val started: Long, val cold: Boolean) { var source: String? = null }

    private var switch: Switch? = null
    private var resume: Resume? = null
    private val sends = ArrayDeque<Send>()
    private var push: Push? = null
    /**
     * The clock reading when a HeroPerf resume began waiting for rows; null once sampled, timed
     * out or dropped.
     */
    private var labResume: Long? = null
    /**
     * True until a switch counted as the launch ends or is dropped, or until a background start,
     * navigation or drop closes it.
     */
    private var launchOpen = true
    private var scope: CoroutineScope? = null
    private var online: () -> Boolean = { true }
    private var poster: ((JsonObject) -> Unit)? = null
    /**
     * Lines held before the first connect, at most MAX_BEACONS.
     */
    private val unsent = ArrayList<JsonObject>()
    /**
     * Targets seen on screen, compared by identity, oldest first and capped at MAX_SEEN; a target
     * can be listed more than once.
     */
    private val onScreen = ArrayList<Any>()
    /**
     * Compose state bumped whenever a draw callback could now record something; each draw callback
     * reads it first.
     */
    private val frameWanted = mutableIntStateOf(0)

    /**
     * The most recently appeared target, or null when that target is not a ChatThread.
     */
    internal val shownThread: ChatThread? get() = onScreen.lastOrNull() as? ChatThread

    /**
     * Starts a conversation-open journey, or only binds a target when the same key is already
     * being timed; nothing starts before connect has supplied a scope.
     */
    fun intent(key: String, route: String, target: Any?, ready: Boolean, readOnly: () -> Boolean) {
        pre(key.isNotEmpty() && (route == "/chat" || route == "/spaces")) { "a destination at a chat route" }
        val ambient = scope ?: return
        // A repeat intent for the key in flight keeps its start time, and may supply a target the
        // first intent lacked.
        switch?.let { if (it.key == key) { if (target != null) bind(key, target, ready, readOnly); return } }
        // A different key closes the old switch as superseded, with its lines, before the new one
        // starts.
        switch?.let { end(it, "superseded") }
        // Keeps the rule that a resume and a switch are never both open.
        resume?.let { dropResume(it) }
        // The journey inherits launchOpen, so an open begun inside the launch window can be
        // reported as the launch.
        val fresh = Switch(UUID.randomUUID().toString(), key, route, clock(), JourneyReporter.begin(Journey.CHAT_OPEN), launchOpen)
        switch = fresh
        target?.let { bind(key, it, ready, readOnly) }
        // After 10 s, expire decides the outcome unless the switch has already ended.
        fresh.deadline = ambient.launch { delay(SWITCH_DEADLINE_MS); expire(fresh) }
        frameWanted.intValue += 1
        checkInvariant()
    }

    /**
     * Binds only the first target for the current key; later or mismatched calls do nothing.
     */
    fun bind(key: String, target: Any, ready: Boolean, readOnly: () -> Boolean) {
        val current = switch ?: return
        if (current.key != key || current.target != null) return
        current.target = target
        current.readOnly = readOnly
        // The view may already be on screen before the bind, so appearance is looked up rather
        // than waited for.
        current.appeared = onScreen.any { it === target }
        // Rows already in hand mark the source as resident, which rowsShown then leaves alone.
        if (ready) current.source = "resident"
        frameWanted.intValue += 1
        checkInvariant()
    }

    fun rowsShown(target: Any, resident: Boolean) {
        val current = switch ?: return
        // The first rows decide the source: resident rows read as snapshot, others as sqlite.
        if (current.target !== target || current.source != null) return
        current.source = if (resident) "snapshot" else "sqlite"
        frameWanted.intValue += 1
    }

    /**
     * Marks the target's page as loaded; without a render it counts only while online.
     */
    fun landed(target: Any, rendered: Boolean) {
        // A pending resume on the same target ends as landed under the same condition.
        resume?.let { if (it.target === target && (rendered || online())) endResume(it, "landed") }
        val current = switch ?: return
        if (current.target !== target || (!rendered && !online())) return
        // landed alone does not end the switch; settle also waits for the first paint and for the
        // composer.
        current.landed = true
        settle(current)
    }

    /**
     * Reports a failed history load for the target; a switch that has already landed ignores it.
     */
    fun historyFailed(target: Any, error: ChiefError?, knownOffline: Boolean = false, unsupported: Boolean = false) {
        // The resume is offline if any sign says so (knownOffline, online() false, or an offline
        // code or transport on the error), and failed otherwise.
        resume?.let { if (it.target === target) endResume(it, if (!knownOffline && online() && error?.code != ChiefError.Code.OFFLINE && error?.transport != ChiefError.Transport.OFFLINE) "failed" else "offline") }
        val current = switch ?: return
        if (current.target !== target || current.landed) return
        val offline = knownOffline || !online() || error?.code == ChiefError.Code.OFFLINE || error?.transport == ChiefError.Transport.OFFLINE
        val attempt = current.attempt
        // Clearing the attempt first stops end from also calling leave on it.
        current.attempt = null
        attempt?.let {
            offMain {
                // A given error wins over the offline, unsupported and plain local outcomes,
                // checked in that order.
                when {
                    error != null -> it.fail(error)
                    offline -> it.fail(JourneyOutcome.OFFLINE)
                    unsupported -> it.fail(JourneyOutcome.LOCAL, reason = "history_target_unsupported")
                    else -> it.fail(JourneyOutcome.LOCAL)
                }
            }
        }
        // The terminal line says offline or failed by the same offline test.
        end(current, if (offline) "offline" else "failed")
    }

    /**
     * Called when the thread is drawn; readable tells whether rows can be read at that moment.
     */
    fun threadDrawn(target: Any, readable: () -> Boolean) {
        // Only increments of frameWanted appear in this class, so this read does not stop the
        // call.
        if (frameWanted.intValue < 0) return
        // A HeroPerf resume is sampled once, on the first readable draw of the most recently
        // appeared thread.
        labResume?.let { started ->
            if (target === shownThread && readable()) {
                labResume = null
                HeroPerf.sample("resume-rows", (clock() - started).toDouble())
            }
        }
        val current = switch
        // The first readable draw after the rows have a source sets current; earlier draws have
        // nothing worth timing yet.
        if (current != null && current.target === target && current.current == null && current.source != null && readable()) {
            current.current = clock() - current.started
            val attempt = current.attempt
            current.attempt = null
            // A reporter success is legacy unless the rows came from the snapshot: resident and
            // sqlite both count as legacy.
            val legacy = current.source != "snapshot"
            attempt?.let { j -> offMain { j.ok(legacy) } }
            settle(current)
        }
        if (sends.isEmpty()) return
        // Sends marked canonical by sendsLanded get their painted time once and are reported at
        // once; a send tapped at 1000 and drawn at 1450 gets painted 450.
        sends.filter { it.canonical && it.target === target }.forEach { send ->
            if (send.steps["painted"] == null) send.steps["painted"] = clock() - send.tapped
            finish(send)
        }
    }

    /**
     * The first writable draw of the bound target's composer, timed from the intent.
     */
    fun composerDrawn(target: Any, writable: () -> Boolean) {
        if (frameWanted.intValue < 0) return
        val current = switch ?: return
        if (current.target !== target || current.composer != null || !writable()) return
        current.composer = clock() - current.started
        settle(current)
    }

    fun threadAppeared(target: Any) {
        // Holds at most eight entries, dropping the oldest first.
        if (onScreen.size >= MAX_SEEN) onScreen.removeAt(0)
        onScreen.add(target)
        // Marks the switch so that expire reports it instead of dropping it silently.
        switch?.let { if (it.target === target) it.appeared = true }
        checkInvariant()
    }

    /**
     * Removes one entry for the target; only when no entry for it remains do its switch and resume
     * go, without any lines.
     */
    fun threadLeft(target: Any) {
        onScreen.indexOfFirst { it === target }.takeIf { it >= 0 }?.let { onScreen.removeAt(it) }
        switch?.let { if (it.target === target && onScreen.none { seen -> seen === target }) dropSwitch(it) }
        resume?.let { if (it.target === target && onScreen.none { seen -> seen === target }) dropResume(it) }
        checkInvariant()
    }

    /**
     * Starts timing a send from the tap and returns null before connect; when 32 sends are held,
     * the oldest is evicted with no lines.
     */
    fun sendTapped(target: Any): Send? {
        val ambient = scope ?: return null
        if (sends.size >= MAX_SENDS) sends.removeFirst().deadline?.cancel()
        val send = Send(UUID.randomUUID().toString(), target, clock())
        sends.addLast(send)
        // After 60 s the send is reported with whatever steps it reached.
        send.deadline = ambient.launch { delay(SEND_DEADLINE_MS); finish(send) }
        checkInvariant()
        return send
    }

    /**
     * Ties a tracked send to its outbox key; a send already finished or evicted is ignored.
     */
    fun sendQueued(send: Send, key: String) {
        pre(key.isNotEmpty()) { "an outbox key" }
        if (sends.none { it === send }) return
        send.key = key
        // Only the first queued time is kept, so a repeated call cannot move it.
        if (send.steps["queued"] == null) send.steps["queued"] = clock() - send.tapped
    }

    fun sendStep(key: String, step: String) {
        pre(step == "posted" || step == "accepted") { "a send step the outbox reaches" }
        // Finds the first send with that key; the first time for each step is kept.
        val send = sends.firstOrNull { it.key == key } ?: return
        if (send.steps[step] == null) send.steps[step] = clock() - send.tapped
    }

    /**
     * Forgets a send that never got an outbox key, with no lines; once queued, it stays until
     * painted or its deadline.
     */
    fun sendAbandoned(send: Send) {
        if (send.key != null || sends.none { it === send }) return
        sends.remove(send)
        send.deadline?.cancel()
    }

    /**
     * Marks the target's sends whose keys have landed, so the next readable draw records painted
     * and reports them.
     */
    fun sendsLanded(target: Any, keys: Collection<String>) {
        if (keys.isEmpty() || sends.isEmpty()) return
        var marked = false
        sends.forEach { send ->
            if (send.target === target && send.key in keys) {
                send.canonical = true
                marked = true
            }
        }
        if (marked) frameWanted.intValue += 1
    }

    /**
     * Starts timing a push open by message id, replacing any pending push.
     */
    fun pushTapped(message: String, cold: Boolean) {
        pre(message.isNotEmpty() && message.length <= 210) { "a message, by its id" }
        val tapped = clock()
        val begin = processStart()
        // A cold tap while the launch is open and within 60 s of process start is charged from
        // process start: start 5000 and tap 5800 time from 5000; otherwise timing starts at the
        // tap.
        val charged = cold && launchOpen && tapped - begin in 0..PAINT_BOUND_MS
        push = Push(message, if (charged) begin else tapped, charged)
        frameWanted.intValue += 1
        checkInvariant()
    }

    /**
     * Records once how the pushed message's rows arrived, and only when the rows hold it: filled
     * as read, otherwise held.
     */
    fun pushRows(filled: Boolean, holds: (String) -> Boolean) {
        val current = push ?: return
        if (current.source == null && holds(current.message)) current.source = if (filled) "read" else "held"
        frameWanted.intValue += 1
    }

    /**
     * Emits the push line once drawn reports the message as held or pending; a null answer waits
     * for a later draw.
     */
    fun pushDrawn(drawn: (String) -> String?) {
        if (frameWanted.intValue < 0) return
        val current = push ?: return
        val after = clock() - current.started
        // Past 60 s the push is dropped with no line.
        if (after > PAINT_BOUND_MS) { push = null; return }
        val outcome = drawn(current.message) ?: return
        pre(outcome == "held" || outcome == "pending") { "a page's row or the words in its place" }
        // pending wins; a held row takes the source pushRows saw, or held when none was seen.
        val source = if (outcome == "pending") "pending" else current.source ?: "held"
        push = null
        deliver(listOf(buildJsonObject {
            put("journey", "push")
            put("route", "/chat")
            put("phase", "visible")
            put("source", source)
            put("launch", if (current.cold) "cold" else "warm")
            // Elapsed time since the start: a start of 5000 and a draw at 6200 give 1200.
            put("ms", after.coerceIn(0, CLAMP_MS))
        }))
    }

    fun pushWordsShown() {
        if (push != null) frameWanted.intValue += 1
    }

    /**
     * A background start closes the launch window; a switch still waiting for its first paint
     * stops counting as the launch.
     */
    fun startedInBackground() {
        launchOpen = false
        switch?.let { if (it.current == null) it.launch = false }
        checkInvariant()
    }

    /**
     * Navigation by the person closes the launch window in the same way.
     */
    fun personNavigated() {
        launchOpen = false
        switch?.let { if (it.current == null) it.launch = false }
        checkInvariant()
    }

    /**
     * Handles a return to the front: arms the HeroPerf resume sample, then opens a resume journey
     * when no switch is running.
     */
    fun cameToFront() {
        HeroPerf.mark("resume-start")
        val ambient = scope ?: return
        if (HeroPerf.enabled && !launchOpen) {
            val armed = clock()
            labResume = armed
            frameWanted.intValue += 1
            // Comparing with armed keeps an older timer from clearing a later arm; if no row
            // sample came within 5 s, it marks resume-rows-none.
            ambient.launch { delay(LAB_RESUME_DEADLINE_MS); if (labResume == armed) { labResume = null; HeroPerf.mark("resume-rows-none") } }
        }
        // No resume during the launch window or while a switch is open, and none without something
        // seen on screen.
        if (launchOpen || switch != null) return
        val target = onScreen.lastOrNull() ?: return
        resume?.let { dropResume(it) }
        val fresh = Resume(target, clock())
        resume = fresh
        // After 10 s a resume that is still current ends as timeout, or as offline when offline.
        fresh.deadline = ambient.launch { delay(SWITCH_DEADLINE_MS); if (resume === fresh) endResume(fresh, if (online()) "timeout" else "offline") }
        checkInvariant()
    }

    /** Reports how a return to the front ended: landing as the current phase,
     *  anything else as a terminal outcome. */
    private fun endResume(attempt: Resume, outcome: String) {
        pre(outcome == "landed" || outcome == "timeout" || outcome == "offline" || outcome == "failed") { "a resume's end" }
        dropResume(attempt)
        // Elapsed since the return, clamped to 0..CLAMP_MS.
        val ms = (clock() - attempt.started).coerceIn(0, CLAMP_MS)
        deliver(listOf(buildJsonObject {
            put("journey", "resume"); put("route", "/chat")
            if (outcome == "landed") put("phase", "current") else { put("phase", "terminal"); put("outcome", outcome) }
            put("ms", ms)
        }))
        checkInvariant()
    }

    /**
     * Abandons every open journey without lines and closes the launch window; onScreen, held lines
     * and the connection stay.
     */
    fun drop() {
        labResume = null
        switch?.let { dropSwitch(it) }
        resume?.let { dropResume(it) }
        sends.forEach { it.deadline?.cancel() }
        sends.clear()
        push = null
        launchOpen = false
        checkInvariant()
    }

    /**
     * Supplies the scope, the connectivity check and the poster; lines held before this go out as
     * one body.
     */
    fun connect(scope: CoroutineScope, online: () -> Boolean, post: (JsonObject) -> Unit) {
        this.scope = scope
        this.online = online
        poster = post
        val leftover = unsent.toList()
        // Clearing before posting keeps the invariant that lines wait only while no poster is set.
        unsent.clear()
        if (leftover.isNotEmpty()) post(JsonObject(mapOf("beacons" to JsonArray(leftover))))
        checkInvariant()
    }

    /**
     * Ends the current switch as landed once the page has landed, the first paint is timed, and
     * either the composer is drawn or the thread is read-only.
     */
    private fun settle(attempt: Switch) {
        if (switch !== attempt || !attempt.landed || attempt.current == null) return
        if (attempt.composer == null && !attempt.readOnly()) return
        end(attempt, "landed")
    }

    /**
     * Deadline handler: a switch whose view never appeared is dropped without lines; otherwise it
     * ends as landed if it landed with a paint, else as offline or timeout.
     */
    private fun expire(attempt: Switch) {
        if (switch !== attempt) return
        if (!attempt.appeared) { dropSwitch(attempt); return }
        end(attempt, if (attempt.landed && attempt.current != null) "landed" else if (!online()) "offline" else "timeout")
    }

    private fun finish(send: Send) {
        // remove fails when the send was already reported or evicted, so the deadline and the
        // painted path report it at most once.
        if (!sends.remove(send)) return
        send.deadline?.cancel()
        // One line per recorded step, so a send with no steps yields nothing.
        deliver(send.steps.map { (step, elapsed) -> buildJsonObject {
            put("journey", "send")
            put("route", "/chat")
            put("journeyId", send.id)
            put("step", step)
            put("ms", elapsed.coerceIn(0, CLAMP_MS))
        } })
        checkInvariant()
    }

    /** A phase line of a switch, timed from its intent; only the terminal
     *  line carries the outcome and the composer's state. */
    private fun line(attempt: Switch, phase: String, ms: Long, outcome: String? = null, composer: String? = null): JsonObject {
        pre(phase in PHASES && (phase == "terminal") == (outcome != null)) { "a phase, and an outcome only at the end" }
        // The intent line never carries a source; every later line carries the source known when
        // end runs.
        val source = if (phase == "intent") null else attempt.source
        return buildJsonObject {
            put("route", attempt.route)
            put("fromRoute", "/chat")
            put("kind", "soft-nav")
            put("navType", "soft-nav")
            // cached is true for resident or sqlite rows, and false for snapshot rows or no
            // source.
            put("cached", source != null && source != "snapshot")
            put("journeyId", attempt.id)
            put("journeyMs", ms.coerceIn(0, CLAMP_MS))
            put("phase", phase)
            source?.let { put("source", it) }
            outcome?.let { put("outcome", it) }
            composer?.let { put("composer", it) }
        }
    }

    /**
     * A launch phase line, whose ms counts from process start.
     */
    private fun launchLine(phase: String, source: String?, ms: Long) = buildJsonObject {
        put("journey", "launch")
        put("route", "/chat")
        put("phase", phase)
        source?.let { put("source", it) }
        put("ms", ms.coerceIn(0, CLAMP_MS))
    }

    /**
     * Closes a switch with a terminal outcome, resolves its journey attempt if still open, and
     * delivers its phase lines.
     */
    private fun end(attempt: Switch, outcome: String) {
        pre(outcome in OUTCOMES) { "a terminal outcome" }
        if (switch === attempt) switch = null
        attempt.deadline?.cancel()
        val total = clock() - attempt.started
        // timeout and offline fail the attempt, while landed, superseded and failed leave it; an
        // attempt already resolved by threadDrawn or historyFailed is null here.
        attempt.attempt?.let { j -> offMain { when (outcome) { "timeout" -> j.fail(JourneyOutcome.TIMEOUT); "offline" -> j.fail(JourneyOutcome.OFFLINE); else -> j.leave() } } }
        attempt.attempt = null
        // ready if the composer was drawn, not-required for a bound read-only thread, else
        // unavailable.
        val composer = when {
            attempt.composer != null -> "ready"
            attempt.target != null && attempt.readOnly() -> "not-required"
            else -> "unavailable"
        }
        val lines = ArrayList<JsonObject>()
        lines.add(line(attempt, "intent", 0))
        attempt.current?.let { lines.add(line(attempt, "current", it)) }
        attempt.composer?.let { lines.add(line(attempt, "composer-ready", it)) }
        lines.add(line(attempt, "terminal", total, outcome, composer))
        val paint = attempt.current
        // For a launch switch, a superseded end with no paint leaves the launch window open for
        // the next switch; any other end closes it.
        if (attempt.launch && (paint != null || outcome != "superseded")) {
            launchOpen = false
            // gap is how long after process start the intent came: with start 1000, intent 1400
            // and current 300, the launch line reads 700, and a composer at 500 reads 900,
            // provided the sum stays within 60 s.
            val gap = attempt.started - processStart()
            if (paint != null && gap >= 0 && paint + gap <= PAINT_BOUND_MS) {
                lines.add(launchLine("current", attempt.source, paint + gap))
                attempt.composer?.let { lines.add(launchLine("composer-ready", attempt.source, gap + it)) }
            }
        }
        // At most six lines, within the beacon bound that deliver checks.
        deliver(lines)
        checkInvariant()
    }

    /**
     * Runs reporter calls on the shared IO scope; SupervisorJob keeps one failing call from
     * cancelling the others.
     */
    private fun offMain(block: () -> Unit) { reporting.launch { block() } }

    /**
     * Abandons a switch without lines, leaving its attempt and closing the launch window if it was
     * the launch.
     */
    private fun dropSwitch(attempt: Switch) {
        if (switch === attempt) switch = null
        attempt.deadline?.cancel()
        attempt.attempt?.let { j -> offMain { j.leave() } }
        attempt.attempt = null
        if (attempt.launch) launchOpen = false
    }

    private fun dropResume(attempt: Resume) {
        if (resume === attempt) resume = null
        attempt.deadline?.cancel()
    }

    /** Posts lines as one body; until the first connect they wait in memory,
     *  bounded, dropping the oldest first. */
    private fun deliver(lines: List<JsonObject>) {
        if (lines.isEmpty()) return
        // With HeroPerf enabled, lines go to lab and are neither posted nor held.
        if (HeroPerf.enabled) { lab(lines); return }
        pre(lines.size <= MAX_BEACONS) { "one body holds at most the beacon's bound" }
        val send = poster
        if (send == null) {
            unsent.addAll(lines)
            // Oldest lines go first until at most 16 remain.
            while (unsent.size > MAX_BEACONS) unsent.removeAt(0)
            checkInvariant()
            return
        }
        send(JsonObject(mapOf("beacons" to JsonArray(lines))))
    }

    // With HeroPerf on, lines feed its samples and marks instead of being posted.
    private fun lab(lines: List<JsonObject>) {
        for (beacon in lines) {
            // Lines without a numeric journeyMs or ms are skipped; switch lines use journeyMs.
            val ms = (beacon["journeyMs"] ?: beacon["ms"])?.jsonPrimitive?.longOrNull ?: continue
            val elapsed = ms.toDouble()
            val source = beacon.txt("source")
            // The route tells space conversations apart from own ones.
            val kind = if (beacon.txt("route") == "/spaces") "space" else "own"
            when (beacon.txt("journey")) {
                "launch" -> if (beacon.txt("phase") == "current") HeroPerf.sample("launch-chat-current", elapsed, source)
                "resume" -> if (beacon.txt("phase") == "current") HeroPerf.sample("resume-current", elapsed) else HeroPerf.mark("resume-${beacon.txt("outcome")}")
                // Switch lines carry no journey field, so they land here; send and push lines
                // match no branch and are ignored.
                null -> when (beacon.txt("phase")) {
                    "current" -> HeroPerf.sample("conversation-open-first-paint", elapsed, source, kind)
                    "composer-ready" -> HeroPerf.sample("conversation-open-composer-ready", elapsed, source, kind)
                    "terminal" -> if (beacon.txt("outcome") == "landed") HeroPerf.sample("conversation-open-page-landed", elapsed, source, kind) else HeroPerf.mark("switch-${beacon.txt("outcome")}")
                }
            }
        }
    }

    /**
     * A field's string content, or null when it is absent or JSON null.
     */
    private fun JsonObject.txt(key: String) = this[key]?.jsonPrimitive?.contentOrNull

    /**
     * Checks the bounds and pairing rules after each change of state.
     */
    fun checkInvariant() {
        invariant(sends.size <= MAX_SENDS && onScreen.size <= MAX_SEEN) { "a bounded set of sends and views" }
        invariant(unsent.size <= MAX_BEACONS && (poster == null || unsent.isEmpty())) { "lines wait only for the first connect" }
        // current and composer are differences from the start on the same clock.
        invariant(switch?.let { (it.current ?: 0L) >= 0 && (it.composer ?: 0L) >= 0 } ?: true) { "moments after their intent" }
        invariant(resume == null || switch == null) { "a resume waits only while no switch is under way" }
    }

    companion object {
        private const val SWITCH_DEADLINE_MS = 10_000L
        private const val MAX_SENDS = 32
        /**
         * Shared by all instances for reporter calls, with Boundary.quietWork in its context.
         */
        private val reporting = CoroutineScope(SupervisorJob() + Dispatchers.IO + Boundary.quietWork)
        private const val SEND_DEADLINE_MS = 60_000L
        private const val PAINT_BOUND_MS = 60_000L
        private const val CLAMP_MS = 600_000L
        private const val LAB_RESUME_DEADLINE_MS = 5_000L
        private const val MAX_SEEN = 8
        private const val MAX_BEACONS = 16
        private val PHASES = setOf("intent", "current", "composer-ready", "terminal")
        private val OUTCOMES = setOf("landed", "superseded", "timeout", "failed", "offline")

        /**
         * The app-wide instance; both clocks read elapsed realtime, so their differences are
         * meaningful.
         */
        val shared: ChatTimings = ChatTimings(clock = { SystemClock.elapsedRealtime() }, processStart = { android.os.Process.getStartElapsedRealtime() })

        /** Treats the launch as a background start when the process was not in
         *  the foreground and no activity was created before the first message
         *  on the main thread. */
        fun watchLaunch(app: Application) {
            // getMyMemoryState fills importance for this process at the time of the call.
            val state = ActivityManager.RunningAppProcessInfo()
                .also { ActivityManager.getMyMemoryState(it) }
            val warm = state.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
            val screens = object : Application.ActivityLifecycleCallbacks {
                var created = false
                override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) { created = true }
                override fun onActivityStarted(activity: Activity) {}
                override fun onActivityResumed(activity: Activity) {}
                override fun onActivityPaused(activity: Activity) {}
                override fun onActivityStopped(activity: Activity) {}
                override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
                override fun onActivityDestroyed(activity: Activity) {}
            }
            app.registerActivityLifecycleCallbacks(screens)
            // The posted block runs after work already queued on the main thread, so an activity
            // created before then counts as a foreground start; unregistering limits the check to
            // that one window.
            Handler(Looper.getMainLooper()).post { app.unregisterActivityLifecycleCallbacks(screens); if (!warm && !screens.created) shared.startedInBackground() }
        }
    }
}

/** Attaches the thread's timing to this modifier. */
fun Modifier.timedThread(thread: ChatThread): Modifier =
    then(TimedElement(thread, false))

/** Attaches the thread's timing to the composer under the transcript. */
fun Modifier.timedComposer(thread: ChatThread): Modifier =
    then(TimedElement(thread, true))
