package ai.selrira.chief.client

/**
 * Where the access token the clients present comes from, and how it is
 * renewed.
 */
interface AccessTokenProvider {
    /**
     * The access token to present; throws [ChiefError] when there is none.
     */
    suspend fun accessToken(): String

    /**
     * Renew the access token after [attemptedRefreshToken] was tried, and
     * return the fresh one; throws [ChiefError] when the renewal gave none.
     */
    suspend fun renewAccessToken(attemptedRefreshToken: String?): String
}
