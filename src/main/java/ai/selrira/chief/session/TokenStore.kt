package ai.selrira.chief.session

import android.content.Context
import java.util.UUID

/**
 * The phone's kept sign-in and the small values that go with it (device and install ids, push
 * registration keys, a pending PKCE verifier), in private preferences written with commit.
 *
 * [origin] names the server an older version's one-field-at-a-time sign-in belonged to.
 */
class TokenStore(context: Context, origin: () -> String) : TokenKeeper {
    private val prefs = context.applicationContext.getSharedPreferences("chief.tokens", Context.MODE_PRIVATE)

    private val lock = Any()

    /** The held sign-in; the same object until it is replaced, so callers may compare identity. */
    @Volatile
    override var credential: Credential? = prefs.getString(KEY_CREDENTIAL, null)?.let { Credential.unsealed(it) }
        private set

    /** Whether an older version left a sign-in this one could not carry over. */
    val leftOlder: Boolean

    init {
        val refresh = load(OLDER_REFRESH)
        var left = false
        if (credential == null && refresh != null) {
            val carried = Credential.older(origin(), refresh, load(OLDER_ACCESS), load(OLDER_SUBJECT), load("device_id"))
            if (carried != null && write(carried)) credential = carried else left = true
        }
        // The older fields are read once; whatever came of them, they go.
        if (refresh != null) prefs.edit().remove(OLDER_REFRESH).remove(OLDER_ACCESS).remove(OLDER_SUBJECT).commit()
        leftOlder = left
    }

    /** Swaps the held sign-in for [new] only while [old] is still it; null on either side means none. */
    override fun replace(old: Credential?, new: Credential?): Boolean = synchronized(lock) {
        if (credential !== old) return false
        if (!write(new)) return false
        credential = new
        true
    }

    fun load(key: String): String? = prefs.getString(key, null)

    fun save(key: String, value: String) {
        prefs.edit().putString(key, value).commit()
    }

    fun delete(key: String) {
        prefs.edit().remove(key).commit()
    }

    override fun stableDeviceId(): String = stable("device_id")

    override fun stableInstallId(): String = stable("install_id")

    /** A random id minted once and kept for as long as the app is installed. */
    private fun stable(key: String): String = synchronized(lock) {
        load(key) ?: UUID.randomUUID().toString().also { save(key, it) }
    }

    private fun write(credential: Credential?): Boolean = prefs.edit().apply {
        if (credential == null) remove(KEY_CREDENTIAL) else putString(KEY_CREDENTIAL, credential.sealed())
    }.commit()

    private companion object {
        const val KEY_CREDENTIAL = "credential"
        const val OLDER_REFRESH = "refresh_token"
        const val OLDER_ACCESS = "access_token"
        const val OLDER_SUBJECT = "user_id"
    }
}
