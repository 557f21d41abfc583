package ai.selrira.chief.client

/**
 * What a terminal-failure report came back as.
 */
sealed interface FailureDelivery {
    /** The server took the report. */
    data object Taken : FailureDelivery

    /** The report could not be sent. */
    data object Unsendable : FailureDelivery

    /** The report is to be delivered later. */
    class Later(
        /** How long to wait before delivering; null when none is given. */
        val afterMillis: Long?,
    ) : FailureDelivery

    /** The server has no collector for the report. */
    data object NoCollector : FailureDelivery

    /** The server refused the report. */
    data object Refused : FailureDelivery
}
