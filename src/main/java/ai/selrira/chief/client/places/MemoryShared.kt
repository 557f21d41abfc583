package ai.selrira.chief.client.places

/**
 * A card's sharing: the cap id, its link, and the grant status. Any of them may be absent.
 */
data class MemoryShared(val capId: String?, val url: String?, private val status: String?)
