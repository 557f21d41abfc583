package ai.selrira.chief.app

/** Where the phone's permission to show Chief's notifications stands. */
enum class NotificationAccess {
    ALLOWED,

    /** Not asked yet, or askable again: the system dialog can still be shown. */
    NOT_ASKED,

    /** Refused; only the system's settings can turn notifications on. */
    DENIED,
}
