package ai.selrira.chief.client.places

import ai.selrira.chief.client.ChatJson
import ai.selrira.chief.client.Picture
import ai.selrira.chief.client.array
import ai.selrira.chief.client.get
import ai.selrira.chief.contract.pre
import kotlinx.serialization.json.JsonElement

/**
 * One person: a handle, and a name that is never an address. A row that fails is absent, never partial.
 */
class SameDomainPerson(
    val handle: String,
    val name: String,
    val picture: Picture? = null,
) {
    init {
        // Checked at construction, so a blank handle or name, or an '@' in the name, fails here
        // rather than yielding a partial person.
        pre(handle.isNotEmpty() && name.isNotEmpty() && !name.contains('@')) { "a handle, and a name that is not an address" }
    }

    companion object {
        /**
         * Reads one entry; a handle longer than 240 characters, or a name holding an '@', leaves no entry.
         */
        fun of(value: JsonElement): SameDomainPerson? = with(ChatJson) {
            // The 240-character limit is applied only when reading; the constructor does not check
            // it.
            val handle = text(value["handle"])?.takeIf { it.length <= 240 } ?: return null
            val name = text(value["name"])?.takeIf { !it.contains('@') } ?: return null
            SameDomainPerson(handle, name, Picture.of(value["picture"], true))
        }

        /** The derivation's people. A name that is a bare address leaves its entry, not the list. */
        fun rows(value: JsonElement?): List<SameDomainPerson> {
            // A missing or non-array value gives an empty list, and entries that fail to read are
            // dropped one by one.
            val entries = value.array?.mapNotNull { of(it) }.orEmpty()

            /** one entry per handle */
            val seen = HashSet<String>()
            // seen.add returns false for a repeat, so the first row for a handle wins and later
            // rows are dropped, even with a different name.
            return entries.filter { seen.add(it.handle) }
        }
    }

    override fun equals(other: Any?): Boolean =
        this === other || other is SameDomainPerson && handle == other.handle && name == other.name && picture == other.picture
    override fun hashCode(): Int = (handle.hashCode() * 31 + name.hashCode()) * 31 + picture.hashCode()
    override fun toString(): String = "SameDomainPerson(handle=$handle, name=$name, picture=$picture)"
}
