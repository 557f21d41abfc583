package ai.selrira.chief.places.memory

import ai.selrira.chief.client.places.MemoryProject
import ai.selrira.chief.client.places.ProjectKeys
import ai.selrira.chief.contract.pre

/** One project's rendered people — names in arrival order, heads each once, in order (≤ 50). */
internal class PeopleShown(val people: List<String>, val heads: List<String>) {
    init {
        pre(ProjectKeys.areHeads(heads)) { "the heads shown, each once" }
    }

    companion object {
        /**
         * Heads are cut to 50 before the constructor's check, so only the kept heads are checked;
         * people are never capped.
         */
        fun of(project: MemoryProject): PeopleShown =
            PeopleShown(
                project.people.map { it.name },
                // Only the leading 50 heads are shown.
                project.heads.take(50),
            )
    }
}
