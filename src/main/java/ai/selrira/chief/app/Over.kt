package ai.selrira.chief.app

/** The screen that covers the root, if any. */
enum class Over {
    NONE,
    SERVER,
    COMPUTER,
}
