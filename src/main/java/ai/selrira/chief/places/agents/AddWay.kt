package ai.selrira.chief.places.agents

import ai.selrira.chief.theme.ChiefIcon

/** A way to add an agent: its [icon], the [route] it opens, and the two lines about it. */
class AddWay(val icon: ChiefIcon, val route: AgentsRoute, val title: String, val words: String)
