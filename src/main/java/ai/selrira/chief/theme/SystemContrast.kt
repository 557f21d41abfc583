package ai.selrira.chief.theme

import android.app.UiModeManager
import android.content.Context
import android.os.Build
import android.provider.Settings

/** The contrast the system asks for, read from the device. */
object SystemContrast {

    /**
     * Whether contrast is raised: a positive system contrast level, or high text contrast switched on.
     */
    fun raised(context: Context): Boolean = level(context) > 0f || highTextContrast(context)

    /** The system contrast level; 0 before Android 14 or when the manager is missing. */
    fun level(context: Context): Float {
        // The system contrast level exists only from Android 14 (API 34).
        if (Build.VERSION.SDK_INT < 34) return 0f
        val manager = context.getSystemService(UiModeManager::class.java) ?: return 0f
        return manager.contrast
    }

    /** Whether the high text contrast setting is on; false when it can't be read. */
    fun highTextContrast(context: Context): Boolean = try {
        // An unset setting reads as 0, so high text contrast counts as off.
        Settings.Secure.getInt(context.contentResolver, "high_text_contrast_enabled", 0) == 1
    } catch (e: SecurityException) {
        false
    }

    /**
     * Calls [changed] when the system contrast level changes. The returned function stops listening.
     */
    fun listen(context: Context, changed: () -> Unit): () -> Unit {
        // With no manager there is nothing to stop, so a no-op is returned. Callers must check for
        // Android 14 first, since the listener exists only from API 34.
        val manager = context.getSystemService(UiModeManager::class.java) ?: return {}
        val listener = UiModeManager.ContrastChangeListener { changed() }
        // Changes are delivered on the main thread.
        manager.addContrastChangeListener(context.mainExecutor, listener)
        return { manager.removeContrastChangeListener(listener) }
    }
}
