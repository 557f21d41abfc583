/*
 * Picks one of four palettes from dark mode and raised system contrast, maps it onto a Material 3
 * color scheme, and hands the palette down to the content through composition locals.
 * isSystemContrastRaised keeps one state value that is read again whenever the high text contrast
 * setting or, from Android 14, the system contrast level changes, and ChiefTheme takes it as its
 * default for highContrast. Outside ChiefTheme, LocalPalette gives the light palette.
 */
package ai.selrira.chief.theme

import ai.selrira.chief.contract.post

import android.provider.Settings

import androidx.compose.foundation.text.selection.LocalTextSelectionColors
import androidx.compose.foundation.text.selection.TextSelectionColors
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.platform.LocalContext

// The palette in use; the light one unless a theme provides another.
val LocalPalette = staticCompositionLocalOf { Palette.light }

/**
 * Reads whether the system contrast is raised, and follows when it changes while composed.
 */
@Composable
fun isSystemContrastRaised(): Boolean {
    // The application context is the key of the effect below, so the observers are registered
    // again only if it changes.
    val application = LocalContext.current.applicationContext
    // The first value is read at once, so the first frame already has it; remember keeps the state
    // across recompositions.
    val raised = remember { mutableStateOf(SystemContrast.raised(application)) }
    DisposableEffect(application) {
        // Both observers share this one re-read, and it checks both sources, so either change
        // updates the same state.
        val recheck = { raised.value = SystemContrast.raised(application) }
        // A main looper handler makes onChange run on the main thread.
        val handler = android.os.Handler(android.os.Looper.getMainLooper())
        val observeAa = object : android.database.ContentObserver(handler) {
            override fun onChange(selfChange: Boolean) = recheck()
        }
        // Watch the high text contrast setting; the contrast level has its own listener from Android 14 on.
        application.contentResolver.registerContentObserver(
            Settings.Secure.getUriFor("high_text_contrast_enabled"), false, observeAa,
        )
        // Below Android 14 there is no contrast listener, and level is 0 there anyway.
        val unlisten = if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            SystemContrast.listen(application, recheck)
        } else null
        // Reading again after registering catches a change made between remember and registration.
        recheck()
        // Both registrations end when this leaves composition or the context changes.
        onDispose {
            application.contentResolver.unregisterContentObserver(observeAa)
            unlisten?.invoke()
        }
    }
    return raised.value
}

@Composable
fun ChiefTheme(
    darkTheme: Boolean = androidx.compose.foundation.isSystemInDarkTheme(),
    highContrast: Boolean = isSystemContrastRaised(),
    content: @Composable () -> Unit,
) {
    // For example, dark with raised contrast gives darkContrast, and light without it gives light.
    val p = when {
        darkTheme && highContrast -> Palette.darkContrast
        darkTheme -> Palette.dark
        highContrast -> Palette.lightContrast
        else -> Palette.light
    }
    // The chosen palette's dark flag must match darkTheme.
    post(p.dark == darkTheme) { "the palette follows the appearance" }
    // Both builders get the same roles; only unset roles take light or dark defaults.
    val scheme = if (darkTheme) {
        darkColorScheme(
            primary = p.accent, onPrimary = p.onAccent,
            background = p.bg, onBackground = p.text,
            surface = p.surface, onSurface = p.text,
            surfaceVariant = p.subtle, onSurfaceVariant = p.textSecondary,
            error = p.danger, onError = p.onDanger,
            outline = p.lineStrong, outlineVariant = p.line,
            surfaceContainer = p.surface, surfaceContainerHigh = p.surface,
            surfaceContainerHighest = p.subtle,
        )
    } else {
        lightColorScheme(
            primary = p.accent, onPrimary = p.onAccent,
            background = p.bg, onBackground = p.text,
            surface = p.surface, onSurface = p.text,
            surfaceVariant = p.subtle, onSurfaceVariant = p.textSecondary,
            error = p.danger, onError = p.onDanger,
            outline = p.lineStrong, outlineVariant = p.line,
            surfaceContainer = p.surface, surfaceContainerHigh = p.surface,
            surfaceContainerHighest = p.subtle,
        )
    }
    // LocalContentColor is set inside MaterialTheme so p.text replaces its default content color.
    MaterialTheme(colorScheme = scheme) {
        // Provide the palette, its text color and its selection colors to the content.
        CompositionLocalProvider(
            LocalPalette provides p,
            LocalContentColor provides p.text,
            LocalTextSelectionColors provides TextSelectionColors(
                handleColor = p.accent,
                backgroundColor = p.accentSoft,
            ),
        ) { content() }
    }
}
