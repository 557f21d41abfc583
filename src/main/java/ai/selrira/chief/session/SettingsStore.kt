package ai.selrira.chief.session

import ai.selrira.chief.client.ChiefServer
import ai.selrira.chief.contract.ContractKind
import ai.selrira.chief.contract.check
import ai.selrira.chief.contract.post
import android.content.Context

/**
 * The phone's own settings: the server it points at, which is not part of the
 * signed-in session.
 *
 * Persists to SharedPreferences under "chief.serverURL" as the origin string,
 * written with "commit" so [saved] reports whether the write landed.
 */
class SettingsStore(context: Context) {

    /**
     * The application context keeps this store from holding on to an Activity.
     */
    private val prefs = context.applicationContext.getSharedPreferences("chief.settings", Context.MODE_PRIVATE)

    /**
     * The server the phone points at, defaulting to the production server
     * when nothing saved parses.
     */
    @Volatile
    var server: ChiefServer = prefs.getString(KEY_SERVER, null)
        ?.let { ChiefServer.parse(it) }
        ?: ChiefServer.production
        set(value) {
            // Memory takes the new server even if the write below fails, so the phone uses it this
            // run and [saved] reports false.
            field = value
            // "commit", not "apply": [saved] reports whether the write landed.
            saved = prefs.edit().putString(KEY_SERVER, value.origin).commit()
            post(field == value) { "the phone points at the server set" }
        }

    /** Whether the last server write landed on disk; true until a write fails. */
    var saved: Boolean = true
        /**
         * Changes only in the server setter; the next successful write sets it back to true.
         */
        private set

    companion object {
        private const val KEY_SERVER = "chief.serverURL"

        /**
         * Returns the advisory if [server] points at loopback, which on a phone
         * reaches the phone itself; null otherwise.
         */
        fun loopbackWarning(server: ChiefServer): String? {
            if (!server.isLoopback) return null
            val message = "${server.host} is this phone. Use your Mac's address on your network, or Chief's own server."
            check(ContractKind.POSTCONDITION, message.isNotEmpty()) { "the warning names the host" }
            return message
        }
    }
}
