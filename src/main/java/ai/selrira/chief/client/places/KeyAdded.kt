package ai.selrira.chief.client.places

/**
 * What adding a key gave back: a url to open, the key added, and the org it was added for, each
 * when given.
 */
public class KeyAdded(
    public val openUrl: String?,
    public val key: Key?,
    public val org: RowOrg? = null,
) {
    /**
     * Key has no equals of its own, so two Keys compare by identity.
     */
    public class Key(public val id: String, public val handle: String, public val name: String?)
}
