package ai.selrira.chief.client.places

/**
 * What asking for a key gave back: the answer and, when known, who answered and the key.
 */
public class KeyAnswer(
    public val answer: String,
    public val answeredBy: String?,
    public val key: String?,
)
