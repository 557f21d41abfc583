package ai.selrira.chief.client.places

/** Which section of the Spaces page a managed space is listed under. */
enum class SpaceManagementSection(val wire: String, val title: String) {
    ACTIVE("active", "Your spaces"),
    ARCHIVED("archived", "Archived"),
}
