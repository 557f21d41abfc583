package ai.selrira.chief.places.caps

import android.content.SharedPreferences

/**
 * A [BuilderMemory] kept in `SharedPreferences` as strings, each key under a
 * `builder.` prefix. Saving null removes the key.
 */
class PrefsBuilderMemory(private val prefs: SharedPreferences) : BuilderMemory {
    /**
     * The prefix keeps these keys apart from any other entries in the same preferences file.
     */
    override fun load(key: String): String? = prefs.getString("builder.$key", null)

    override fun save(key: String, value: String?) {
        // apply() writes to disk later, but a load made right afterwards already sees the change.
        prefs.edit().apply {
            if (value == null) {
                remove("builder.$key")
            } else {
                putString("builder.$key", value)
            }
        }.apply()
    }

    companion object
}
