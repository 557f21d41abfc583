package ai.selrira.chief.places.world

/** Words for the kinds of subjects in World. */
object WorldWords {

    /**
     * The label for the kind of subject an id names; "On your map" when no kind matches.
     */
    fun kind(subject: String): String = when {
        // Checks run in order and the first match wins; "capital" matches only exactly, before any
        // pattern.
        subject == "capital" -> "You"
        WorldIds.project.matches(subject) -> "Project"
        WorldIds.space.matches(subject) -> "Space"
        // Person and user ids share one label.
        WorldIds.person.matches(subject) || WorldIds.user.matches(subject) -> "Person"
        WorldIds.agent.matches(subject) -> "Agent"
        WorldIds.machine.matches(subject) -> "Computer"
        WorldIds.coast.matches(subject) -> "People by mail"
        WorldIds.mooring.matches(subject) -> "Mooring"
        else -> "On your map"
    }
}
