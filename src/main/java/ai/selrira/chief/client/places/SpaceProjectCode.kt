package ai.selrira.chief.client.places

import ai.selrira.chief.client.ChiefError
import ai.selrira.chief.client.get
import ai.selrira.chief.client.array
import ai.selrira.chief.client.bool
import ai.selrira.chief.client.string
import ai.selrira.chief.client.isNull
import ai.selrira.chief.contract.pre
import kotlinx.serialization.json.JsonElement

/**
 * A folder of a shared project repository, as the view's `code` items describe it.
 * At most a thousand entries.
 */
data class SpaceProjectCode(
    /** The view's `state`; a `listed` folder names its machine. */
    private val state: String,

    /** The repository's name. */
    val repository: String,

    /** The folder's path, empty when the view sent none. */
    val path: String,

    /** The machine the view names; always present for a listing. */
    val machine: String?,

    /** The view's message, trimmed; a folder not read always has one. */
    val message: String?,

    /** The folder's entries. */
    val entries: List<SpaceProjectCodeEntry>,

    /** Whether the view says the listing was cut short. */
    val truncated: Boolean
) {
    init {
        // of keeps to the same bounds and throws ChiefError first, so bad view data never reaches
        // these checks.
        pre(state.isNotEmpty() && repository.isNotEmpty() && entries.size <= 1_000) {
            "a bounded folder of a named repository"
        }
        pre(
            if (state == "listed") machine != null
            else !message.isNullOrBlank() && entries.isEmpty()
        ) { "a listing names its machine; a folder not read says why" }
    }

    /** Whether a machine actually read the folder this answer carries. */
    val listed: Boolean get() = state == "listed"

    companion object {
        /**
         * The code access message of [page], and the messages of its folders not
         * read followed by its memory message; throws [ChiefError] when they do
         * not hold up.
         */
        fun notes(page: JsonElement): Pair<String?, List<String>> {
            val access = get(get(page, "codeAccess"), "message").string
                ?.takeIf { it.isNotEmpty() }
            // of throws on any folder that does not hold up, so one bad item fails the whole page.
            val codes = (get(page, "code").array ?: emptyList()).map { of(it) }
            // Only folders not read contribute, and each always has a message, so nothing is
            // dropped here.
            val notes = codes.filter { !it.listed }.mapNotNull { it.message }.toMutableList()
            get(get(page, "memory"), "message").string
                ?.takeIf { it.isNotEmpty() }
                ?.let { notes.add(it) }
            // The access message is measured in UTF-16 units, the notes in code points. Notes
            // cover the folder messages plus the memory message: 51 is allowed, 52 throws.
            if ((access?.length ?: 0) > 2000 || notes.size > 51 ||
                notes.any { it.codePointCount(0, it.length) > 2000 }
            ) throw ChiefError.unreadable("shared project sources")
            return access to notes
        }

        /** The folder [element] describes; throws [ChiefError] when it does not hold up. */
        fun of(element: JsonElement?): SpaceProjectCode {
            val state = get(element, "state").string
            val repository = get(element, "repository").string
            val path = get(element, "path").string.orEmpty()
            val message = get(element, "message").string
                ?.trim()?.takeIf { it.isNotEmpty() }
            // state is capped at 40 UTF-16 units. The other fields are capped in code points:
            // repository 600, path 1024, message 2000.
            if (state.isNullOrEmpty() || state.length > 40 || repository.isNullOrEmpty() ||
                repository.codePointCount(0, repository.length) > 600 ||
                path.codePointCount(0, path.length) > 1024 ||
                (message?.let { it.codePointCount(0, it.length) }
                    ?: 0) > 2000
            ) throw ChiefError.unreadable("shared project code")
            val machineValue = get(element, "machine")
            // A missing or JSON-null machine is allowed. Any other value must be a non-empty
            // string of at most 200 units, or this throws.
            val machine = if (machineValue == null || isNull(machineValue)) {
                machineValue.string
            } else machineValue.string.takeIf {
                !it.isNullOrEmpty() && it.length <= 200
            } ?: throw ChiefError.unreadable("shared project code")
            // A folder not read must explain itself. Its entries are dropped and truncated is
            // false, which is what init demands.
            if (state != "listed") {
                message ?: throw ChiefError.unreadable("shared project code")
                return SpaceProjectCode(state, repository, path, machine, message, emptyList(), false)
            }
            val items = get(element, "entries").array
            val truncated = get(element, "truncated").bool
            // A listing needs a machine, an entries array of at most a thousand items, and an
            // explicit boolean truncated.
            if (machine == null || items == null || items.size > 1_000 || truncated == null)
                throw ChiefError.unreadable("shared project code")
            return SpaceProjectCode(
                state, repository, path, machine, message,
                items.map { SpaceProjectCodeEntry.of(it) }, truncated
            )
        }
    }
}
