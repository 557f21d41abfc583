package ai.selrira.chief.guard

import androidx.compose.ui.node.ModifierNodeElement

// A stateless marker — every ContainedElement equals every other. The
// broke flag lives on the node, not here.
internal data object ContainedElement : ModifierNodeElement<ContainedNode>() {
    override fun create(): ContainedNode = ContainedNode()

    /**
     * Nothing to copy, so the node keeps its broke flag across recompositions.
     */
    override fun update(node: ContainedNode) {}
}
