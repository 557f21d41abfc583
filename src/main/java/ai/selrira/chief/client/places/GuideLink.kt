package ai.selrira.chief.client.places

/** A link a connection guide offers besides its steps: its words and where it goes. */
data class GuideLink(val label: String, val url: String)
