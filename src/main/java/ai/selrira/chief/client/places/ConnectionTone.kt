package ai.selrira.chief.client.places

/** The ink a connection status is shown in. */
enum class ConnectionTone() {
    OK,
    WARN,
    BAD,
    MUTED;
}
