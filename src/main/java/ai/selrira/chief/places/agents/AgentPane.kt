/*
 * Lists what an agent's right pane can show, one subtype per view; each view passes a display
 * title up to the base class, whose init checks with pre that the title is not empty. Most views
 * are singletons, while InSpace, AddTo and MemoryFile are built per space or memory head and carry
 * that id or head.
 */
package ai.selrira.chief.places.agents

import ai.selrira.chief.client.places.AgentMemoryHead
import ai.selrira.chief.contract.pre

// What an agent's right pane is turned to.
sealed class AgentPane(val title: String) {
    init {
        pre(title.isNotEmpty()) { "a view is titled" }
    }

    object Job : AgentPane("Job")
    object Advanced : AgentPane("Advanced")
    object WhereRuns : AgentPane("Where it runs")
    object Schedule : AgentPane("Schedule")
    object Limit : AgentPane("Daily run limit")

    object ChooseReading : AgentPane("What it can read")
    object Reach : AgentPane("What its runs can reach")
    object MemoryReading : AgentPane("Memory & reading")

    object SpacesCaps : AgentPane("Spaces & caps")
    /**
     * The title is the space name itself, so an empty name fails the check in init.
     */
    class InSpace(val spaceId: String, space: String) : AgentPane(space)
    object AddToSpace : AgentPane("Add to a space")
    /**
     * Unlike InSpace, the prefix keeps the title non-empty: an empty space name still gives "Add
     * to ".
     */
    class AddTo(val spaceId: String, space: String) : AgentPane("Add to $space")
    object Engine : AgentPane("Engine override")

    object GiveAccess : AgentPane("Give it access")
    object ComputerAccess : AgentPane("Computer access")
    object RawFiles : AgentPane("SKILL.md & learned memory")

    object Authority : AgentPane("Standing authority")
    object MemoryFiles : AgentPane("Raw memory files")
    /**
     * The title is whatever ManagedWords.state returns for the head's name, so the non-empty check
     * also applies to it.
     */
    class MemoryFile(val head: AgentMemoryHead) : AgentPane(ManagedWords.state(head.name))

    object TakenOn : AgentPane("Review & undo")
}
