package ai.selrira.chief.client.places

/**
 * The caps it knows about.
 */
class CapList(val caps: List<CapSummary>)
