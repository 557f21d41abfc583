package ai.selrira.chief.client.places

/** What a broken connection offers; [shown] is its link text. */
enum class ConnectionFix(val shown: String) {
    SIGN_IN("Sign in"),
    FIX("Fix"),
    TURN_ON("Turn on");

    companion object {
        /** A fix exactly for a broken status. */
        fun of(status: ConnectionStatus): ConnectionFix? = when (status) {
            ConnectionStatus.NEEDS_SIGN_IN -> SIGN_IN
            ConnectionStatus.NOT_WORKING -> FIX
            ConnectionStatus.PAUSED -> TURN_ON
            else -> null
        }
    }
}
