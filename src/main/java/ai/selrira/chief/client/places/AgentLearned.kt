package ai.selrira.chief.client.places

import ai.selrira.chief.client.get
import ai.selrira.chief.client.array
import ai.selrira.chief.client.bool
import ai.selrira.chief.client.obj
import ai.selrira.chief.contract.pre

import kotlinx.serialization.json.JsonElement

/** What the user has taught one agent. */
class AgentLearned(
    /** What the user's feedback has taught this agent so far. */
    val lessons: List<AgentLesson>,
    /** What the agent remembers, or null when the answer gave no facts. */
    val facts: List<AgentFact>?,
    /** The agent's memory is not available. */
    val factsUnavailable: Boolean,
    /** More remembered facts exist beyond the loaded page. */
    val more: Boolean,
) {
    init { pre(lessons.size <= 50 && (facts?.size ?: 0) <= 50) { "bounded lessons and facts" } }

    companion object {
        fun of(value: JsonElement): AgentLearned {
            // Malformed lessons are dropped, repeats by id keep the first, and the cap keeps
            // init's bound of 50.
            val lessons = get(value, "lessons").array.orEmpty()
                .mapNotNull(AgentLesson::of).distinctBy(AgentLesson::id).take(50)
            // Without a facts object, facts are null, but memory is not marked unavailable.
            val answer = get(value, "facts")?.takeIf { it.obj != null }
                ?: return AgentLearned(lessons, null, false, false)
            // A missing or false flag counts as unavailable, which gives an empty list and more
            // false.
            val available = (get(answer, "memoryAvailable") ?: get(answer, "memory_available")).bool == true
            val facts = if (available) {
                val items = get(answer, "items").array.orEmpty().mapNotNull(AgentFact::of)
                items.distinctBy(AgentFact::handle).take(50)
            } else emptyList()
            return AgentLearned(lessons, facts, factsUnavailable = !available, more = available && get(answer, "more").bool == true)
        }
    }
}
