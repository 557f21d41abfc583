package ai.selrira.chief.places.chat

/** Both jump directions: the target above and the one below. */
internal data class PeopleJumpTargets(val above: PeopleJumpTarget?, val below: PeopleJumpTarget?)
