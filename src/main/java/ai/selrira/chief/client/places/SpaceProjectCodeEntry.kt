package ai.selrira.chief.client.places

import ai.selrira.chief.client.ChiefError
import ai.selrira.chief.client.get
import ai.selrira.chief.client.string
import ai.selrira.chief.client.isNull
import ai.selrira.chief.contract.pre
import kotlinx.serialization.json.JsonElement

/** An entry in a shared project code folder. */
data class SpaceProjectCodeEntry(
    /** The entry's name. */
    val name: String,

    /** One of `file` `folder` `link` `other`. */
    private val kind: String,

    /** The entry's handle, when it has a valid one. */
    val handle: String?
) {
    /**
     * of throws ChiefError on the same conditions first, so only direct construction reaches these
     * checks.
     */
    init {
        pre(name.isNotEmpty() && kind in KINDS && (handle == null || isProjectCodeHandle(handle))) {
            "a named entry of a known kind"
        }
    }

    /** Whether the entry is a folder. */
    val isFolder get() = kind == "folder"

    companion object {
        /** The kinds an entry may have. */
        private val KINDS = setOf("file", "folder", "link", "other")

        /** The entry [value] describes; throws [ChiefError] when it does not hold up. */
        fun of(value: JsonElement): SpaceProjectCodeEntry {
            val name = get(value, "name").string
            val kind = get(value, "kind").string
            // A name is capped at 1024 code points. The kind is checked against KINDS here so that
            // bad input throws ChiefError rather than failing init.
            if (name.isNullOrEmpty() || name.codePointCount(0, name.length) > 1024 ||
                kind == null || kind !in KINDS
            ) throw ChiefError.unreadable("shared code entry")
            val handleValue = get(value, "handle")
            val handle = handleValue.string
            // A missing or null handle is allowed; any other must be a valid handle.
            if (handleValue != null && !isNull(handleValue) && (handle == null || !isProjectCodeHandle(handle)))
                throw ChiefError.unreadable("shared code entry")
            return SpaceProjectCodeEntry(name, kind, handle)
        }
    }
}
