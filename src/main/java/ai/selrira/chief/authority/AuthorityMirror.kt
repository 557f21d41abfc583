package ai.selrira.chief.authority

import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.compositionLocalOf

/** The loaded authority mirror, or null where none is provided. */
val LocalAuthority: ProvidableCompositionLocal<AuthorityMirror?> = compositionLocalOf { null }
