package ai.selrira.chief.session

/** Where the phone's sign-in stands. */
enum class AuthState {
    /** The stored sign-in is still being checked. */
    BOOTING,
    SIGNED_IN,
    SIGNED_OUT,
}
