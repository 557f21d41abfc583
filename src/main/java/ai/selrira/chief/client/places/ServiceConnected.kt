package ai.selrira.chief.client.places

/**
 * The connection state of one service.
 *
 *  - [Connected] — a key is already held for this service, under [Connected.keyId].
 *  - [SignIn] — the connection is made in a browser, at [SignIn.url].
 *  - [Account] — the connection is made through the service itself, at [Account.path].
 */
sealed class ServiceConnected {
  /** A key that is already held, in one account. */
  data class Connected(
    val keyId: String,
    /** A handle naming this key. */
    val handle: String,
    /** The account the key belongs to, when known. */
    val account: String?,
    /** How many items are held for this service, when known. */
    val count: Int?,
    /** The noun for [count]. */
    val unit: String,
    /** The account's problem report, when there is one. */
    val problem: String?,
  ) : ServiceConnected()

  /** A connection the person opens in a browser. */
  data class SignIn(val url: String) : ServiceConnected()

  /** Sign-in that happens through the service itself, at the named path. */
  data class Account(val path: String) : ServiceConnected()
}
