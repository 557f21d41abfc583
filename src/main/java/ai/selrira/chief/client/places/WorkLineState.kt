package ai.selrira.chief.client.places

/** Where one line of work stands. */
enum class WorkLineState() {
    QUEUED,
    WORKING,
    WAITING_ON_YOU,
    WAITING_FOR_COMPUTER,
    STOPPED,
    DONE;
}
