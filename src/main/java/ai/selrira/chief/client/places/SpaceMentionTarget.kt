package ai.selrira.chief.client.places

/** Whom an @-mention in a space is for: a person or an agent, by id. */
sealed interface SpaceMentionTarget {
    val id: String

    data class Person(override val id: String) : SpaceMentionTarget

    data class Agent(override val id: String) : SpaceMentionTarget
}
