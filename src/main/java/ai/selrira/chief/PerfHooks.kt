package ai.selrira.chief

import ai.selrira.chief.app.ChiefAppModel

import android.content.Intent

import androidx.activity.ComponentActivity

/**
 * attach has an empty body, so calling it has no effect.
 */
object PerfHooks {
    // Nothing is hooked in this build.
    fun attach(activity: ComponentActivity, model: ChiefAppModel, intent: Intent?) {
    }
}
