/*
 * Maps an agents row's kind string onto an enum, falling back to UNKNOWN for any string it does
 * not list.
 */
package ai.selrira.chief.client.places

/** What an agents row is. */
enum class RowKind(val raw: String) {
    CHIEF("chief"),
    CLI("cli"),
    CLOUD("cloud"),
    COMPUTER("computer"),
    CONNECTION("connection"),
    CONNECTOR("connector"),
    DEVICE("device"),
    JOB("job"),
    PHONE("phone"),
    PROGRAM("program"),
    SYSTEM_AGENT("system_agent"),
    UNKNOWN("unknown");

    companion object {
        /**
         * Matching is exact and case-sensitive, so "Chief" or a null raw both give UNKNOWN.
         */
        fun of(raw: String?): RowKind = entries.firstOrNull { it.raw == raw } ?: UNKNOWN
    }
}
