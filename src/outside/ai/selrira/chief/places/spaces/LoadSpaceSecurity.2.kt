package ai.selrira.chief.places.spaces

/** Loads a space's security settings. */
class LoadSpaceSecurity(private val security: SpaceSecurityModel, private val space: String) {
    /**
     * Every call loads the same space, fixed at construction.
     */
    suspend operator fun invoke() = security.load(space)
}
