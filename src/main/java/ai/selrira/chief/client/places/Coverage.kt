package ai.selrira.chief.client.places

/** The sources a computer counts messages from. */
class Coverage(val sources: List<CoverageSource>)
