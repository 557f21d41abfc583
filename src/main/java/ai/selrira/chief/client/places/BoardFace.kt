package ai.selrira.chief.client.places

import ai.selrira.chief.client.Picture
import ai.selrira.chief.contract.pre

/**
 * One face in a row.
 *
 * @param kind which face the row draws, or null.
 */
data class BoardFace(
    val userId: String?,
    val name: String,
    val you: Boolean,
    val kind: String?,
    val picture: Picture? = null,
) {
    init {
        // A null kind passes; a non-null kind must be one of KINDS exactly, case included.
        pre(name.isNotBlank() && (kind == null || kind in KINDS)) {
            "a named person, and a kind the row draws"
        }
    }

    companion object {
        /** The kinds a row draws. */
        val KINDS = setOf("chief", "session", "agent")
    }
}
