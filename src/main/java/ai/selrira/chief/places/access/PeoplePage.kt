package ai.selrira.chief.places.access

import ai.selrira.chief.contract.pre

/** The pages of the People place. */
sealed class PeoplePage {
    data object Rules : PeoplePage()

    data object Gave : PeoplePage()

    data object List : PeoplePage()

    /** One person, by their id. */
    data class Person(val id: String) : PeoplePage() {
        init {
            // Every Person page must carry a non-blank id, checked when it is built.
            pre(id.isNotBlank()) { "a person, by their id" }
        }
    }
}
