/*
 * Parses dotted numeric versions, compares them, and rates a running client version against a
 * published map whose key `pointer` picks from the agent kind. `state` tries `pointer`, the map
 * lookup and `compare` in turn, and falls back to `Installed` when any of them yields nothing.
 * `line` then turns the resulting State into one status string.
 */
package ai.selrira.chief.client.places

object MachineVersion {

    val pointers: List<String> = listOf("macos-latest", "desktop-latest")

    // A version is up to 8 dot-separated parts, each 1 to 9 digits; anything else is unreadable.
    fun numbers(version: String): List<Int>? {
        // `split` always returns at least one element, so an empty string gives one empty part,
        // and that part is rejected below.
        val parts = version.trim().split(".")
        if (parts.isEmpty() || parts.size > 8) return null
        val out = ArrayList<Int>(parts.size)
        for (s in parts) {
            // Nine digits at most keeps `toInt` below `Int.MAX_VALUE`, so it cannot overflow.
            if (s.isEmpty() || s.length > 9 || !s.all { it.isDigit() }) return null
            out.add(s.toInt())
        }
        return out
    }

    /**
     * Missing trailing parts count as zero, so "1.2" equals "1.2.0" and "1.10" is newer than
     * "1.9". The result is null if either side is unreadable.
     */
    fun compare(lhs: String, rhs: String): Int? {
        val a = numbers(lhs) ?: return null
        val b = numbers(rhs) ?: return null
        val n = maxOf(a.size, b.size)
        for (i in 0 until n) {
            val x = a.getOrElse(i) { 0 }
            val y = b.getOrElse(i) { 0 }
            if (x != y) return if (x < y) -1 else 1
        }
        return 0
    }

    fun pointer(target: String?): String? = when (target) {
        "macos" -> "macos-latest"
        "linux" -> "desktop-latest"
        else -> null
    }

    sealed class State {
        class Current(val version: String) : State()

        class Behind(val installed: String, val published: String) : State()

        class NeedsManualUpdate(val installed: String, val published: String) : State()

        class Installed(val version: String) : State()

        /**
         * True for both variants that carry a newer published version.
         */
        val isBehind: Boolean
            get() = this is Behind || this is NeedsManualUpdate
    }

    // macOS builds from this version on update themselves.
    private const val MACOS_SELF_UPDATES_SINCE = "0.1.42"

    fun state(target: String?, agent: String?, published: Map<String, String>): State? {
        val running = target?.trim() ?: return null
        if (running.isEmpty()) return null
        // Without a known agent, a published entry or two readable versions, only the running
        // version can be reported.
        val pointer = pointer(agent) ?: return State.Installed(running)
        val newest = published[pointer] ?: return State.Installed(running)
        val order = compare(running, newest) ?: return State.Installed(running)
        // A running version equal to or newer than the published one counts as current.
        if (order >= 0) return State.Current(running)
        // For example, a macOS agent running "0.2.0" compares above "0.1.42" and gets `Behind`. An
        // unreadable running version falls back to -1 and gets the manual case.
        val moved = agent == "macos" && (compare(running, MACOS_SELF_UPDATES_SINCE) ?: -1) >= 0
        return if (moved) State.Behind(running, newest) else State.NeedsManualUpdate(running, newest)
    }

    /**
     * Only the linux agent gets the command hint for a manual update. Every other agent gets the
     * download hint.
     */
    fun line(state: State, agent: String?): String = when (state) {
        is State.Current -> "Chief ${state.version} · up to date"
        is State.Installed -> "Chief ${state.version}"
        is State.Behind -> "Chief ${state.installed} · ${state.published} available · updates itself"
        is State.NeedsManualUpdate -> if (agent == "linux") {
            "Chief ${state.installed} · ${state.published} available · run chief-desktop upgrade"
        } else {
            "Chief ${state.installed} · ${state.published} available · install once from downloads.example/download/mac"
        }
    }
}
