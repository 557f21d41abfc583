package ai.selrira.chief.places.caps

/** The builder's tools; the one at work, or the one a failure came from. */
enum class BuilderTool { DRAFT, DRY_RUN, PROGRAM, PROXIES, PROXY, TEST, VERIFY }
