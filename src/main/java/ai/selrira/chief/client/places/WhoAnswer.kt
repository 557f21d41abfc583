/*
 * Holds a list of candidates with an optional profile and card.
 */
package ai.selrira.chief.client.places

class WhoAnswer(
    val candidates: List<WhoCandidate>,
    val profile: EntityProfile?,
    val card: CardAnswer?,
)
