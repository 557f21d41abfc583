package ai.selrira.chief.places.access

import ai.selrira.chief.client.places.AccessLine
import ai.selrira.chief.client.places.AgentLevel
import ai.selrira.chief.contract.pre

/**
 * One space a person has a line into: where it is, its name, how much it may be asked, and the
 * two sides of what that line may be used for.
 *
 * [theirs] is what YOU let THEIR Chief ask YOUR agents/providers to do in this space.
 */
class PersonSpace(
    val id: String,
    val name: String,
    @JvmField val chief: AccessLine?,
    /** The level id this space is at. */
    val level: String,
    /** The level in the owner's words. */
    val words: String,
    val theirs: List<AccessLine>,
) {
    /**
     * Bad values fail at construction, so anything holding a PersonSpace can rely on a named space
     * at a known level.
     */
    init {
        pre(id.isNotBlank() && name.isNotBlank() && level in AgentLevel.IDS) {
            "a space, named, at a known level"
        }
    }

    /** Whether this space is turned off. */
    val off: Boolean get() = level == "off"
}
