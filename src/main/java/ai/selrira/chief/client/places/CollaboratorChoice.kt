package ai.selrira.chief.client.places

/** What the owner says of a suggested collaborator. */
enum class CollaboratorChoice(val raw: String) {
    INVITE("invite"),
    SAME("same"),
    DISMISS("dismiss");
}
