/*
 * Wraps composable content in a MaterialTheme built from a private light scheme and the
 * galvavexTypography value. The scheme assigns each Material role a GalvavexColors constant:
 * backgrounds and surfaces take the body and card colors, text roles take TextPrimary or
 * TextSecondary, and the error roles take the Danger pair.
 */
package fr.galvavex.edrmobile.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable

/**
 * Only a light scheme exists, so GalvavexTheme looks the same whatever the system dark-mode setting
 * is.
 */
private val GalvavexLightColors = lightColorScheme(
    primary            = GalvavexColors.Accent,
    onPrimary          = GalvavexColors.BgWhite,
    primaryContainer   = GalvavexColors.AccentLight,
    onPrimaryContainer = GalvavexColors.AccentHover,

    secondary          = GalvavexColors.TextSecondary,
    onSecondary        = GalvavexColors.BgWhite,

    tertiary           = GalvavexColors.Orange,
    onTertiary         = GalvavexColors.BgWhite,

    background         = GalvavexColors.BgBody,
    onBackground       = GalvavexColors.TextPrimary,
    surface            = GalvavexColors.BgCard,
    onSurface          = GalvavexColors.TextPrimary,
    surfaceVariant     = GalvavexColors.BgInput,
    onSurfaceVariant   = GalvavexColors.TextSecondary,

    error              = GalvavexColors.Danger,
    onError            = GalvavexColors.BgWhite,
    errorContainer     = GalvavexColors.DangerLight,
    onErrorContainer   = GalvavexColors.Danger,

    outline            = GalvavexColors.Border,
    outlineVariant     = GalvavexColors.BorderLight,
)

/**
 * Callers wrap a screen's root in this, so that MaterialTheme.colorScheme and typography lookups
 * inside content resolve to the Galvavex values.
 */
@Composable
fun GalvavexTheme(content: @Composable () -> Unit) {
    // galvavexTypography must be defined in this package for the theme to compile.
    MaterialTheme(
        colorScheme = GalvavexLightColors,
        typography  = galvavexTypography,
        content     = content,
    )
}
