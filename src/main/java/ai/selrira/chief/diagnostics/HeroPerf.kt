package ai.selrira.chief.diagnostics

import ai.selrira.chief.contract.pre
import android.os.SystemClock
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger

/**
 * Performance samples, one NDJSON line each, handed to an attached sink.
 *
 * Dark by default: with no sink the sampling calls read one field and return.
 */
object HeroPerf {
    /**
     * Read once per call into a local, so a sink detached mid-call still receives the line that
     * call was building.
     */
    @Volatile var sink: ((String) -> Unit)? = null

    val enabled: Boolean get() = sink != null

    /**
     * Ids and enums only: non-empty, at most 64 letters, digits, '-' or '_'.
     * Refuses rather than truncates.
     */
    private fun isToken(value: String): Boolean =
        value.isNotEmpty() && value.length <= 64 &&
            value.all { it.isLetterOrDigit() || it == '-' || it == '_' }

    /**
     * One timed sample of [journey]; [ms] must be a finite, non-negative
     * time and [hz] a refresh rate of at most 480.
     */
    fun sample(
        journey: String,
        ms: Double,
        cache: String? = null,
        kind: String? = null,
        hz: Int = 0,
        extra: Map<String, Number> = emptyMap(),
    ) {
        val sink = sink ?: return
        // Journey, cache and kind are written into the JSON unescaped, so the token rule is what
        // keeps quotes and backslashes out of the line.
        pre(
            isToken(journey) &&
                (cache == null || isToken(cache)) &&
                (kind == null || isToken(kind)),
        ) { "journey and facts are tokens" }
        pre(
            ms.isFinite() && ms >= 0.0 && hz >= 0 && hz <= 480,
        ) { "an elapsed time and a refresh rate" }
        // An extra figure is part of the line, so its name obeys the same
        // token rule as the rest.
        pre(
            extra.keys.all(::isToken) && extra.values.all { it.toDouble().isFinite() },
        ) { "extra figures are named numbers" }

        val line = buildString {
            append("""{"msg":"hero perf","journey":"$journey","ms":""")
            // Locale.ROOT keeps the decimal point a '.' whatever the device locale, which keeps
            // the line valid JSON: 12.345 becomes 12.3.
            append("%.1f".format(Locale.ROOT, ms))
            append(""","t_ms":""")
            append(SystemClock.elapsedRealtime())
            append(""","platform":"android"""")
            kind?.let { append(""","kind":"$it"""") }
            cache?.let { append(""","cache":"$it"""") }
            append(""","hz":$hz""")
            for ((k, v) in extra) {
                append(""","$k":""")
                // Every extra figure is written with two decimals: 3 becomes 3.00.
                append("%.2f".format(Locale.ROOT, v.toDouble()))
            }
            append('}')
        }
        sink(line)
    }

    private val counts = ConcurrentHashMap<String, AtomicInteger>()

    /** Counts a named event while a sink is attached. */
    fun count(name: String) {
        if (sink == null) return
        // getOrPut on a concurrent map keeps a single counter per name even when two threads race
        // to create it.
        counts.getOrPut(name) { AtomicInteger() }.incrementAndGet()
    }

    /**
     * Client-side wall time for a daemon call, reported by route rather
     * than by full path.
     */
    fun request(method: String, path: String, start: Long, ms: Long, waiting: Int) {
        val sink = sink ?: return
        pre(start >= 0 && ms >= 0 && waiting >= 0) { "a start, a duration and a count" }
        // Identifiers become `:id`: all-digit segments, and long segments
        // with any digit in them.
        val route = path.split('/').joinToString("/") { seg ->
            when {
                // Example: /runs/42/steps becomes /runs/:id/steps. The empty segment before a
                // leading '/' is kept, so the leading slash survives.
                seg.isNotEmpty() && seg.all(Char::isDigit) -> ":id"
                // Example: abc123def456 (12 characters) becomes :id, while v1 stays as it is.
                seg.length >= 12 && seg.any(Char::isDigit) -> ":id"
                else -> seg
            }
        }
        // Checked after substitution, on the route that will be written. An empty method passes
        // this check.
        pre(
            method.all { it in 'A'..'Z' } && '"' !in route && '\\' !in route,
        ) { "a method and a plain route" }
        // Unlike sample, t_ms here is the caller's start, not the current time, and ms is written
        // as a whole number.
        sink(
            """{"msg":"hero perf","journey":"request","ms":$ms,"t_ms":$start,"platform":"android",""" +
                """"method":"$method","route":"$route","waiting":$waiting}""",
        )
    }

    private val startup = ConcurrentHashMap<String, Long>()

    /** A named startup part and its time; at most 16 distinct parts are kept. */
    fun startupPart(part: String, ms: Long) {
        pre(isToken(part) && ms >= 0) { "a named part and its time" }
        // Recorded even with no sink attached. A known part can still be overwritten once 16 are
        // held; any new part after that is ignored.
        if (startup.size < 16 || startup.containsKey(part)) startup[part] = ms
    }

    /** A named checkpoint at the current elapsed time. */
    fun mark(stage: String) {
        val sink = sink ?: return
        pre(isToken(stage)) { "a stage is a token" }
        sink("""{"msg":"hero perf","journey":"mark","ms":0,"t_ms":${SystemClock.elapsedRealtime()},""" +
            """"platform":"android","mark":"$stage"}""")
    }
}
