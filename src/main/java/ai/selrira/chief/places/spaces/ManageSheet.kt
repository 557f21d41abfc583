package ai.selrira.chief.places.spaces

/** Which sheet a space's settings page has open. */
sealed interface ManageSheet {
    data object Invite : ManageSheet
    data object Agents : ManageSheet
    data object Connections : ManageSheet
    data object Memory : ManageSheet
    data object ShareMemory : ManageSheet
    data object Bring : ManageSheet
    data object Name : ManageSheet
    data object About : ManageSheet
    data object Tags : ManageSheet
    data object Discussions : ManageSheet
    data object Share : ManageSheet
    data object Log : ManageSheet
    data object NewMembers : ManageSheet
    data object Projects : ManageSheet
    data object Filing : ManageSheet

    /** An offer, request or proposal to review, by its id. */
    data class Review(val id: String) : ManageSheet
}

/** Which page of a space's settings shows: the settings themselves or its security pages. */
enum class ManagePage {
    MANAGE,
    SECURITY,
    SECURITY_SETTINGS,
    SECURITY_DRAFT,
}

/** Which page of an agent's sheet shows: its levels, its folders, or a system's full access. */
enum class SheetPage {
    LEVELS,
    FOLDERS,
    SYSTEM_FULL,
}
