package ai.selrira.chief.session

/** The persistence backing a [SessionClient]. */
interface TokenKeeper {
    val credential: Credential?

    /** Swaps the held credential only when [old] is still it. */
    fun replace(old: Credential?, new: Credential?): Boolean

    fun stableDeviceId(): String

    fun stableInstallId(): String
}
