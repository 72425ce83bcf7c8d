/*
 * Holds the app's fixed palette as Color constants, grouped into backgrounds, text, accent, status
 * pairs (a strong tone plus a pale Light tone) and borders. Theme.kt maps them onto Material color
 * roles.
 */
package fr.galvavex.edrmobile.ui.theme

import androidx.compose.ui.graphics.Color

object GalvavexColors {
    /**
     * Each literal is 0xAARRGGBB with an alpha of FF, so every color is fully opaque.
     */
    val BgBody        = Color(0xFFF0F2F5)
    val BgWhite       = Color(0xFFFFFFFF)
    val BgSidebar     = Color(0xFFFFFFFF)
    val BgCard        = Color(0xFFFFFFFF)
    val BgInput       = Color(0xFFF5F7FA)
    val BgHover       = Color(0xFFF0F4FF)

    val TextPrimary   = Color(0xFF1A1D2E)
    val TextSecondary = Color(0xFF6B7280)
    val TextMuted     = Color(0xFF9CA3AF)

    val Accent        = Color(0xFF4F6EF7)
    val AccentLight   = Color(0xFFE8EDFF)
    val AccentHover   = Color(0xFF3B5DE7)

    val Success       = Color(0xFF10B981)
    val SuccessLight  = Color(0xFFECFDF5)

    val Warning       = Color(0xFFF59E0B)
    val WarningLight  = Color(0xFFFFFBEB)

    val Danger        = Color(0xFFEF4444)
    val DangerLight   = Color(0xFFFEF2F2)

    val Orange        = Color(0xFFF97316)
    val OrangeLight   = Color(0xFFFFF7ED)

    val Border        = Color(0xFFE5E7EB)
    val BorderLight   = Color(0xFFF3F4F6)
}
