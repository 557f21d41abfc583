package ai.selrira.chief.client.places

/** Someone a project is worked on with: a name, how to reach them, and whether they have a Chief account. */
data class ProjectPerson(val name: String, val contact: String?, val chiefAccount: Boolean)
