/*
 * True only while continuing, when the edited space matches exactly and the editing form matches
 * the discussion ignoring case.
 */
package ai.selrira.chief.places.chat

import ai.selrira.chief.places.spaces.SpaceDiscussionRef

object ChatComposerPresence {
    fun inSpace(
        open: SpaceDiscussionRef,
        continuing: Boolean,
        beingEdited: String?,
        editingForm: String?,
    ): Boolean = continuing && beingEdited == open.space && editingForm?.equals(open.discussion, ignoreCase = true) == true
}
