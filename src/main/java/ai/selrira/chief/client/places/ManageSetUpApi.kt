package ai.selrira.chief.client.places

import ai.selrira.chief.client.ChiefError
import ai.selrira.chief.client.ToolClient
import ai.selrira.chief.client.array
import ai.selrira.chief.client.get
import ai.selrira.chief.client.string

/**
 * Tells whether the owner has anything set up at all.
 */
public class ManageSetUpApi internal constructor(private val tools: ToolClient) {
    /**
     * True when none of the first 500 stored keys uses a custody outside [BUILT_IN], there are no
     * agent caps, and nobody is on the Chief-access list.
     */
    public suspend fun nothingSetUp(): Boolean {
        val keys = tools.call("chief_keys").get("keys").array ?: throw ChiefError.unreadable("chief_keys")
        // A key with no adapter counts as outside BUILT_IN, so it means something is set up. Keys
        // past the first 500 are never looked at.
        val others = keys.take(500).count { it.get("adapter").string !in BUILT_IN }
        if (others > 0) return false
        // Each later call happens only when the earlier checks found nothing. An unreadable answer
        // throws instead of answering.
        val caps = tools.call("chief_list").get("caps").array ?: throw ChiefError.unreadable("chief_list")
        if (caps.isNotEmpty()) return false
        val people = tools.call("chief_access_view").get("people").array
            ?: throw ChiefError.unreadable("chief_access_view")
        return people.isEmpty()
    }

    public companion object {
        /** Custodies Chief itself holds the record for; anything else counts as set up. */
        private val BUILT_IN = setOf("memory", "conversation")
    }
}
