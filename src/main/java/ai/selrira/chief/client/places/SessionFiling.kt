package ai.selrira.chief.client.places

/** How a session is filed into a project, with the filing's scores. */
public class SessionFiling(
    public val by: String?,
    public val status: String?,
    public val project: String?,
    public val projectName: String?,
    public val repository: String?,
    public val score: Double?,
    public val scores: List<Pair<String, Double>>,
)
