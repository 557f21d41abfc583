/*
 * Holds the app's colour tokens as one immutable value per theme, with a fixed light, dark, light
 * high-contrast and dark high-contrast set kept in the companion. The two contrast sets are built
 * with the data class's copy from the base sets, so any token they do not name stays identical to
 * its base. The dark flag travels with the palette, so code holding only a palette can tell which
 * kind of theme it belongs to. textPrimary is an alias that always reads the same value as text.
 */
package ai.selrira.chief.theme

import androidx.compose.ui.graphics.Color

/**
 * The colour tokens of the app, as one value per theme. The high-contrast
 * sets reuse the base palettes and override only what moves.
 */
data class Palette(
    val bg: Color, val surface: Color, val subtle: Color,
    val sunken: Color, val bubble: Color, val line: Color,
    val lineStrong: Color, val control: Color,
    val text: Color, val textSecondary: Color, val textMuted: Color,
    val accent: Color, val accentHover: Color, val onAccent: Color,
    val accentText: Color, val accentSoft: Color, val accentLine: Color,
    val focus: Color,
    val success: Color, val successSoft: Color,
    val warning: Color, val warningSoft: Color,
    val danger: Color, val dangerSoft: Color, val onDanger: Color,
    val info: Color, val infoSoft: Color,
    val read: Color,
    val mark0: Color, val mark1: Color, val mark2: Color,
    val mark3: Color, val mark4: Color, val mark5: Color,
    val scrim: Color, val qrPaper: Color, val qrInk: Color,
    val dark: Boolean,
) {
    /** The text colour, under the name some screens use. */
    val textPrimary: Color get() = text

    /**
     * The contrast palettes call copy on light and dark, and companion properties initialise top
     * to bottom, so lightContrast and darkContrast must stay declared after the palettes they
     * copy.
     */
    companion object {
        /**
         * The scrim is the text colour at 48% alpha rather than a separate colour, and onAccent is
         * that same text colour. The QR code is drawn as dark ink on white paper.
         */
        val light = Palette(
            bg = Color(0xFFF7F5F0),
            surface = Color(0xFFFFFDFA),
            subtle = Color(0xFFF2EFE8),
            sunken = Color(0xFFEBE7DE),
            bubble = Color(0xFFECE7DD),
            line = Color(0xFFE5E0D6),
            lineStrong = Color(0xFFD2CBBE),
            control = Color(0xFF8F877A),
            text = Color(0xFF1D1A16),
            textSecondary = Color(0xFF5B544A),
            textMuted = Color(0xFF706859),
            accent = Color(0xFFC9993D),
            accentHover = Color(0xFFB98A31),
            onAccent = Color(0xFF1D1A16),
            accentText = Color(0xFF8A5F14),
            accentSoft = Color(0xFFF3E8D2),
            accentLine = Color(0xFFDCC28E),
            focus = Color(0xFFA8761F),
            success = Color(0xFF2E7650),
            successSoft = Color(0xFFE3F0E7),
            warning = Color(0xFFA4500F),
            warningSoft = Color(0xFFF9E6D6),
            danger = Color(0xFFB23A30),
            dangerSoft = Color(0xFFF8E3DF),
            onDanger = Color(0xFFFFFFFF),
            info = Color(0xFF2F6690),
            infoSoft = Color(0xFFE3EDF5),
            read = Color(0xFF1A86D4),
            mark0 = Color(0xFFDFE9D8), mark1 = Color(0xFFF2DDD2),
            mark2 = Color(0xFFDBE5F0), mark3 = Color(0xFFE8DEF0),
            mark4 = Color(0xFFEFE4C8), mark5 = Color(0xFFD5EAE6),
            scrim = Color(0xFF1D1A16).copy(alpha = 0.48f),
            qrPaper = Color(0xFFFFFFFF),
            qrInk = Color(0xFF1D1A16),
            dark = false,
        )

        /**
         * qrPaper and qrInk are the same as in light, so a QR code keeps dark ink on white paper
         * in both themes. The scrim is plain black at 62% alpha, heavier than light's 48%. focus
         * reuses the accent value here, while light gives it its own darker shade.
         */
        val dark = Palette(
            bg = Color(0xFF141311),
            surface = Color(0xFF1C1B18),
            subtle = Color(0xFF24221E),
            sunken = Color(0xFF0F0E0C),
            bubble = Color(0xFF2A2723),
            line = Color(0xFF2E2C27),
            lineStrong = Color(0xFF403D36),
            control = Color(0xFF6D675D),
            text = Color(0xFFEEEAE2),
            textSecondary = Color(0xFFB0A99C),
            textMuted = Color(0xFF8F887C),
            accent = Color(0xFFD4A853),
            accentHover = Color(0xFFDDB565),
            onAccent = Color(0xFF1A1307),
            accentText = Color(0xFFE2BB6A),
            accentSoft = Color(0xFF352C1C),
            accentLine = Color(0xFF6B5426),
            focus = Color(0xFFD4A853),
            success = Color(0xFF6FC495),
            successSoft = Color(0xFF1A2E22),
            warning = Color(0xFFEBA15A),
            warningSoft = Color(0xFF36261A),
            danger = Color(0xFFF08A7E),
            dangerSoft = Color(0xFF3A1F1C),
            onDanger = Color(0xFF2B0B07),
            info = Color(0xFF86B9E3),
            infoSoft = Color(0xFF1B2A38),
            read = Color(0xFF53BDEB),
            mark0 = Color(0xFF2A3526), mark1 = Color(0xFF3D2A22),
            mark2 = Color(0xFF233041), mark3 = Color(0xFF33283D),
            mark4 = Color(0xFF3A3220), mark5 = Color(0xFF1F3633),
            scrim = Color(0xFF000000).copy(alpha = 0.62f),
            qrPaper = Color(0xFFFFFFFF),
            qrInk = Color(0xFF1D1A16),
            dark = true,
        )

        /*
         * High contrast is chiefly stronger lines and stronger text, so only
         * those tokens differ from the base palettes.
         */
        val lightContrast = light.copy(
            line = Color(0xFFAEA596),
            lineStrong = Color(0xFF8A8173),
            control = Color(0xFF5F584D),
            textSecondary = Color(0xFF423C34),
            textMuted = Color(0xFF4F483E),
        )

        /**
         * On a dark background, more contrast means moving lines and secondary text towards light
         * rather than dark, the reverse of lightContrast. For example, line goes from 0xFF2E2C27
         * to 0xFF5E594F and textMuted from 0xFF8F887C to 0xFFC2BBAF. Accents, status colours and
         * dark = true carry over unchanged.
         */
        val darkContrast = dark.copy(
            line = Color(0xFF5E594F),
            lineStrong = Color(0xFF7D776B),
            control = Color(0xFFA49D90),
            textSecondary = Color(0xFFD6D0C5),
            textMuted = Color(0xFFC2BBAF),
        )
    }
}
