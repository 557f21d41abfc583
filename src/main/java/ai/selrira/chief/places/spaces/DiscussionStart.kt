/*
 * Three outcomes of opening a discussion: started with an id of 1 to 200 characters, busy, or
 * refused with non-blank words saying why.
 */
package ai.selrira.chief.places.spaces

import ai.selrira.chief.contract.pre

/** What opening a discussion came down to. */
sealed interface DiscussionStart {
    class Started(val id: String) : DiscussionStart {
        init {
            pre(id.isNotEmpty() && id.length <= 200) { "a discussion is named by its root" }
        }
    }

    /**
     * Busy carries no data, so one shared object serves every busy answer.
     */
    data object Busy : DiscussionStart

    class Refused(val words: String) : DiscussionStart {
        init {
            pre(words.isNotBlank()) { "a refusal says why" }
        }
    }
}
