/*
 * Renders a full-width protection status card from a ProtectionState, picking a tint scheme and
 * icon per state, then placing an icon badge beside a title and subtitle. The state drives
 * everything: the first two when blocks map each variant to colors and an icon, and a final when
 * adds a full-width call-to-action button only for ActionRequired and ThreatDetected, wired to
 * that state's own label and click handler. Protected shows no button.
 */
package fr.galvavex.edrmobile.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Shield
import androidx.compose.material.icons.outlined.WarningAmber
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import fr.galvavex.edrmobile.ui.theme.GalvavexColors

/**
 * Bandeau d'état de protection : la « seule phrase » qui répond à
 * « est-ce que je suis en sécurité ? ».
 */
@Composable
fun ProtectionHeadline(
    state: ProtectionState,
    modifier: Modifier = Modifier,
) {
    // Used as an expression, this when must cover every ProtectionState variant, so adding a
    // variant fails compilation until it gets colors here. The third value equals the content
    // color in every branch and is only drawn at 40% alpha as the outline.
    val (containerColor, contentColor, border) = when (state) {
        is ProtectionState.Protected -> Triple(
            GalvavexColors.SuccessLight,
            GalvavexColors.Success,
            GalvavexColors.Success,
        )
        is ProtectionState.ActionRequired -> Triple(
            GalvavexColors.WarningLight,
            GalvavexColors.Warning,
            GalvavexColors.Warning,
        )
        is ProtectionState.ThreatDetected -> Triple(
            GalvavexColors.DangerLight,
            GalvavexColors.Danger,
            GalvavexColors.Danger,
        )
    }
    // ActionRequired and ThreatDetected share the warning icon, so only their colors and texts
    // tell them apart.
    val icon = when (state) {
        is ProtectionState.Protected -> Icons.Filled.Shield
        is ProtectionState.ActionRequired -> Icons.Outlined.WarningAmber
        is ProtectionState.ThreatDetected -> Icons.Outlined.WarningAmber
    }

    // Modifier order matters here: clipping before background keeps the fill inside the rounded
    // corners, and padding comes last so the 20dp inset lies within the colored, bordered area.
    Column(
        modifier = modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(16.dp))
            .background(containerColor)
            .border(1.dp, border.copy(alpha = 0.4f), RoundedCornerShape(16.dp))
            .padding(20.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The white 56dp circle behind the icon keeps the tinted glyph readable against the
            // light container color.
            Box(
                modifier = Modifier
                    .size(56.dp)
                    .clip(CircleShape)
                    .background(Color.White),
                contentAlignment = Alignment.Center,
            ) {
                // With no content description, screen readers get the state from the title and
                // subtitle text instead of the icon.
                Icon(imageVector = icon, contentDescription = null, tint = contentColor, modifier = Modifier.size(32.dp))
            }
            Spacer(Modifier.size(16.dp))
            // Weight gives the texts whatever width remains after the 56dp badge and 16dp spacer.
            // For example, a 360dp card minus 40dp of padding leaves 248dp, and longer text
            // ellipsizes at two or three lines rather than pushing the badge aside.
            Column(Modifier.weight(1f)) {
                Text(
                    text = state.title,
                    style = MaterialTheme.typography.headlineSmall,
                    color = GalvavexColors.TextPrimary,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                )
                Spacer(Modifier.height(4.dp))
                Text(
                    text = state.subtitle,
                    style = MaterialTheme.typography.bodyLarge,
                    color = GalvavexColors.TextSecondary,
                    maxLines = 3,
                    overflow = TextOverflow.Ellipsis,
                )
            }
        }
        // Inside each branch, state is smart-cast to its variant, which is what makes onCtaClick
        // and ctaLabel reachable.
        when (state) {
            is ProtectionState.ActionRequired -> {
                Spacer(Modifier.height(16.dp))
                // The button fills with the state's content color, so it is warning-toned for
                // ActionRequired and danger-toned for ThreatDetected, with white label text.
                Button(
                    onClick = state.onCtaClick,
                    modifier = Modifier.fillMaxWidth().height(48.dp),
                    colors = ButtonDefaults.buttonColors(
                        containerColor = contentColor,
                        contentColor = Color.White,
                    ),
                ) {
                    // A single-line label keeps the text inside the fixed 48dp button height.
                    Text(
                        text = state.ctaLabel,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                        fontWeight = FontWeight.SemiBold,
                    )
                }
            }
            is ProtectionState.ThreatDetected -> {
                Spacer(Modifier.height(16.dp))
                // This mirrors the ActionRequired button exactly; only the smart-cast type of
                // state differs.
                Button(
                    onClick = state.onCtaClick,
                    modifier = Modifier.fillMaxWidth().height(48.dp),
                    colors = ButtonDefaults.buttonColors(
                        containerColor = contentColor,
                        contentColor = Color.White,
                    ),
                ) {
                    Text(
                        text = state.ctaLabel,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                        fontWeight = FontWeight.SemiBold,
                    )
                }
            }
            is ProtectionState.Protected -> Unit
        }
    }
}
