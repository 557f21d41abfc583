package ai.selrira.chief.app

import android.content.SharedPreferences

/**
 * Remembers, per account and server, whether the first run is still to finish, so a fresh
 * sign-in shows it once and a later launch resumes it until it is done.
 */
class FirstRunGate(private val prefs: SharedPreferences) {
    enum class Phase { PENDING, DONE }

    /** Where the account's first run stands on [origin]; null when it never signed in here. */
    fun phase(account: String, origin: String): Phase? =
        prefs.getString(key(account, origin), null)?.let { kept -> Phase.entries.firstOrNull { it.name == kept } }

    /** Records a fresh sign-in; true when it is the account's first here, so the first run shows. */
    fun recordSignIn(account: String, origin: String): Boolean {
        if (phase(account, origin) != null) return false
        prefs.edit().putString(key(account, origin), Phase.PENDING.name).apply()
        return true
    }

    fun complete(account: String, origin: String) {
        prefs.edit().putString(key(account, origin), Phase.DONE.name).apply()
    }

    private fun key(account: String, origin: String) = "chief.firstRun.${origin.trimEnd('/')}|${account.lowercase()}"
}

/** The steps of the first run, in the order they show. */
enum class FirstRunStep {
    READING,
    WELCOME,
    TEAM,
    READY,
}
