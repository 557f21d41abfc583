package ai.selrira.chief.client.places

/** The org a waiting item belongs to. */
class WaitingOrg(val id: String, val name: String)
