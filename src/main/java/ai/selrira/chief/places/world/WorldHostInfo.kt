package ai.selrira.chief.places.world

import ai.selrira.chief.contract.pre

/** Host facts: the app version and the locale, each bounded in length. */
data class WorldHostInfo(val appVersion: String, val locale: String) {
    init {
        // Empty values pass; only over-long version or locale strings fail.
        pre(appVersion.length <= 40 && locale.length <= 35) { "bounded host facts" }
    }
}
