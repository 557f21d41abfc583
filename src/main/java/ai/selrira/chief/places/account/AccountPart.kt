package ai.selrira.chief.places.account

/**
 * State of one part of the account page: still loading, ready with its value, or failed
 * with words to show.
 */
sealed class AccountPart<out T> {
    /** The ready value, or null while loading or after a failure. */
    val value: T?
        get() = (this as? Ready)?.ready

    object Loading : AccountPart<Nothing>()
    /**
     * Ready may hold null, so value alone cannot tell Ready from Loading.
     */
    data class Ready<out T>(val ready: T) : AccountPart<T>()
    data class Failed(val words: String) : AccountPart<Nothing>()
}
