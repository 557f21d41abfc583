package ai.selrira.chief.places.memory

/** Acknowledges the card ("Got it"). */
internal suspend fun ProjectsModel.markGotIt() = markCardSeen()
