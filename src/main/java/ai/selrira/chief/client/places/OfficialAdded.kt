/*
 * A closed set of outcomes: connected, a web path with an optional message, or a sign-in URL.
 */
package ai.selrira.chief.client.places

sealed class OfficialAdded {
    object Connected : OfficialAdded()
    data class Web(val path: String, val message: String?) : OfficialAdded()
    data class SignIn(val url: String) : OfficialAdded()
}
