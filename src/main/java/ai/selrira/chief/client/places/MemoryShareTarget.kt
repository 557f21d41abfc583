package ai.selrira.chief.client.places

import ai.selrira.chief.contract.pre

/** Share targets: a conversation, a person named by an email address, or a space named by its id. */
sealed class MemoryShareTarget {

    /** One of the caller's own grantable conversations. */
    data class Conversation(val capId: String, val title: String) : MemoryShareTarget() {
        init {
            // capId must be 1 to 200 characters long.
            pre(capId.isNotEmpty() && capId.length <= 200 && title.isNotEmpty()) {
                "a conversation cap and its title"
            }
        }
    }

    /** A person, named by an email address. */
    data class Person(val email: String) : MemoryShareTarget() {
        init {
            // This checks shape only: 3 to 254 characters, an '@', and no space. For example,
            // "a@b" passes.
            pre(email.length in 3..254 && '@' in email && ' ' !in email) { "an email address" }
        }
    }

    /** A space, addressed by its id and shown by its name. */
    data class Space(val spaceId: String, val name: String) : MemoryShareTarget() {
        /**
         * SpacesApi.isId decides which space ids are valid.
         */
        init { pre(SpacesApi.isId(spaceId) && name.isNotEmpty()) { "a space and its name" } }
    }
}
