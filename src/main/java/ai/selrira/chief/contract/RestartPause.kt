package ai.selrira.chief.contract

/**
 * The pause before the next restart: doubling out to [longest], and a run that lasted [healthy] earning the first
 * pause back.
 *
 * @param healthy a run that lasts at least this long starts again from the [first] pause.
 */
class RestartPause(private val first: Long = 1_000L, private val longest: Long = 60_000L, private val healthy: Long = 120_000L) {
    private var next = first

    init {
        checkInvariant()
    }

    /**
     * The wait before the next start, after an [uptime].
     *
     * @return the pause to apply now; the one after it doubles, up to [longest].
     */
    fun after(uptime: Long): Long {
        // A run of at least healthy resets the doubling.
        if (uptime >= healthy) {
            next = first
        }
        // Taken before doubling, so the first wait after a reset is exactly first.
        val pause = next
        // Doubling with the defaults gives 1000, 2000, 4000, 8000, 16000, 32000, then 60000 rather
        // than 64000.
        next = minOf(2 * pause, longest)
        checkInvariant()
        check(ContractKind.POSTCONDITION, pause <= longest && first <= pause) { "a bounded pause" }
        return pause
    }

    /**
     * Checks that the first pause is at least 1, the next pause lies within [first]..[longest] and [healthy] is
     * positive.
     */
    private fun checkInvariant() {
        invariant(1 <= first && first <= longest && next in first..longest && healthy > 0) { "a bounded pause" }
    }
}
