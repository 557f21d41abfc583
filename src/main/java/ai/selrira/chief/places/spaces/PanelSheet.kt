package ai.selrira.chief.places.spaces

import ai.selrira.chief.client.places.SpaceAgent
import ai.selrira.chief.contract.pre

/** A panel-level sheet the desk can raise. */
sealed class PanelSheet {
    object Invite : PanelSheet()
    object Add : PanelSheet()
    object AddCap : PanelSheet()
    object AddAgent : PanelSheet()

    /** A card about [target], not the edit sheet. */
    class Card(val target: CardTarget) : PanelSheet()

    /** Only opened on the viewer's own agent. */
    class Edit(val agent: SpaceAgent) : PanelSheet() {
        /**
         * An Edit can't be built for an agent whose yours is false, so this sheet never opens on
         * someone else's agent.
         */
        init { pre(agent.yours) { "the viewer's own agent" } }
    }
}
