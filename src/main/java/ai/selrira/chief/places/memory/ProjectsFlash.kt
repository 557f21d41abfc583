package ai.selrira.chief.places.memory

import ai.selrira.chief.contract.pre
import java.util.UUID

/**
 * A line the flash line says, with an optional [undo].
 */
class ProjectsFlash(
    val text: String,
    val tone: FlashTone,
    val undo: UndoOffer? = null,
) {
    /**
     * A fresh id on each flash keeps two flashes with the same text apart.
     */
    val id: String = UUID.randomUUID().toString()
    // A flash says what happened.
    init {
        pre(text.isNotEmpty()) { "a flash says what happened" }
    }
}
