package ai.selrira.chief.places.account

/**
 * State of one part of the account page: still loading, ready with its value, or failed
 * with words to show.
 */
internal sealed class AccountPart {
    /** The ready value, or null while loading or after a failure. */
    val value: Any?
        get() = (this as? Ready)?.ready

    object Loading : AccountPart()
    /**
     * Ready may hold null, so value alone cannot tell Ready from Loading.
     */
    data class Ready(val ready: Any?) : AccountPart()
    data class Failed(val words: String) : AccountPart()
}
