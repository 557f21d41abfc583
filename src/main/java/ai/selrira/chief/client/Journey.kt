package ai.selrira.chief.client

/**
 * A journey the app reports on: [wire] is its `x-chief-journey` header, [checks] the named checks
 * a failure may cite, and [budgetMs] how long an attempt may run before leaving it counts as
 * abandoned.
 */
enum class Journey(val wire: String, val checks: List<String>, val budgetMs: Long) {
    SIGNIN("signin", emptyList(), 30_000),
    CHAT_LIST("chat_list", emptyList(), 15_000),
    CHAT_OPEN("chat_open", emptyList(), 10_000),
    CHAT_LIVE("chat_live", emptyList(), 20_000),
}

/** How an attempt at a journey ended; [wire] is how it is recorded. */
enum class JourneyOutcome(val wire: String) {
    OK("ok"),
    HTTP("http"),
    UNREADABLE("unreadable"),
    TIMEOUT("timeout"),
    TLS("tls"),
    OFFLINE("offline"),
    LOCAL("local"),
    REFUSED("refused"),
    ABANDONED("abandoned"),
}

/** How far a directory read had got when it timed out; [wire] stands in for the failure's reason. */
enum class DirectoryTimeoutPhase(val wire: String) {
    RENEWAL("renewal"),
    JOINED_RENEWAL("joined_renewal"),
    TRANSPORT("transport"),
    RESPONSE_STARTED("response_started"),
}
