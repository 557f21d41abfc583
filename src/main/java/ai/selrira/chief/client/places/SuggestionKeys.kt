package ai.selrira.chief.client.places

/** A server-supplied suggestion key: `g-`, `r-` or `f-` plus exactly thirty-two lowercase hex
 * digits. */
object SuggestionKeys {
    /**
     * Uppercase hex and any prefix letter but g, r or f fail, as does a wrong digit count.
     */
    private val KEY = Regex("""^[grf]-[0-9a-f]{32}$""")
    fun isKey(text: String): Boolean = KEY.matches(text)
}
