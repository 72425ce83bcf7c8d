/*
 * Three card-style building blocks for screens: a KPI tile, a titled section card and a status
 * pill, all painted from GalvavexColors with the same 12 dp rounded, bordered card surface for the
 * first two. KpiCard and StatusPill each turn a KpiAccent into a light background and strong
 * foreground colour pair through an identical when block, so a new accent or colour change must be
 * made in both. SectionCard draws only its header and leaves the body to the caller's slot.
 */
package fr.galvavex.edrmobile.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import fr.galvavex.edrmobile.ui.theme.GalvavexColors

/**
 * KPI tile:
 * - header row: label (grey) + optional coloured 28 dp icon badge,
 * - value below,
 * - optional helper line in grey.
 *
 * Tiles become clickable when an `onClick` is passed.
 */
@Composable
fun KpiCard(
    label: String,
    value: String,
    modifier: Modifier = Modifier,
    icon: ImageVector? = null,
    accent: KpiAccent = KpiAccent.Neutral,
    helper: String? = null,
    onClick: (() -> Unit)? = null,
) {
    // Picks the badge colours, e.g. Warning gives WarningLight behind and a Warning-tinted icon;
    // the pair is only used when an icon is passed. Being an expression without else, this when
    // stops compiling if KpiAccent gains a case with no branch.
    val (bg, fg) = when (accent) {
        KpiAccent.Neutral -> GalvavexColors.AccentLight to GalvavexColors.Accent
        KpiAccent.Success -> GalvavexColors.SuccessLight to GalvavexColors.Success
        KpiAccent.Warning -> GalvavexColors.WarningLight to GalvavexColors.Warning
        KpiAccent.Danger -> GalvavexColors.DangerLight to GalvavexColors.Danger
        KpiAccent.Orange -> GalvavexColors.OrangeLight to GalvavexColors.Orange
    }
    // Order matters: the caller's modifier wraps everything, clip comes before background so the
    // fill is rounded, and clickable sits before padding so the whole tile, padding included, is
    // the touch target with its ripple clipped to the corners; with no onClick the chain skips
    // clickable entirely.
    Column(
        modifier = modifier
            .clip(RoundedCornerShape(12.dp))
            .background(GalvavexColors.BgCard)
            .border(1.dp, GalvavexColors.Border, RoundedCornerShape(12.dp))
            // Minimum height only, so the tile can grow with larger text.
            .heightIn(min = 110.dp)
            .let { if (onClick != null) it.clickable(onClick = onClick) else it }
            .padding(14.dp),
        verticalArrangement = Arrangement.Top,
    ) {
        // The weighted label takes whatever width the badge leaves and ellipsizes, so a long label
        // never pushes the 28 dp badge off the tile.
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                label,
                style = MaterialTheme.typography.labelSmall,
                color = GalvavexColors.TextSecondary,
                modifier = Modifier.weight(1f),
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            // The icon is decorative (null content description); the label text carries the
            // meaning for accessibility.
            if (icon != null) {
                Box(
                    modifier = Modifier
                        .size(28.dp)
                        .clip(CircleShape)
                        .background(bg),
                    contentAlignment = Alignment.Center,
                ) {
                    Icon(
                        imageVector = icon,
                        contentDescription = null,
                        tint = fg,
                        modifier = Modifier.size(16.dp),
                    )
                }
            }
        }
        Spacer(Modifier.height(8.dp))
        // Kept to one line, so a long value is cut with an ellipsis rather than growing the tile.
        Text(
            value,
            style = MaterialTheme.typography.labelLarge,
            color = GalvavexColors.TextPrimary,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
        // The 2 dp gap is added only with the helper, so tiles without it end right after the
        // value; the helper may wrap to two lines.
        if (helper != null) {
            Spacer(Modifier.height(2.dp))
            Text(
                helper,
                style = MaterialTheme.typography.labelSmall,
                color = GalvavexColors.TextSecondary,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
            )
        }
    }
}

/**
 * Section card: card surface, 1 dp border, 12 dp corner radius, header
 * (title + optional description) followed by the body content. Body slot
 * is composed by the caller.
 */
@Composable
fun SectionCard(
    title: String,
    modifier: Modifier = Modifier,
    description: String? = null,
    content: @Composable () -> Unit,
) {
    // fillMaxWidth comes after the caller's modifier, so a width the caller sets still bounds the
    // card.
    Column(
        modifier = modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(12.dp))
            .background(GalvavexColors.BgCard)
            .border(1.dp, GalvavexColors.Border, RoundedCornerShape(12.dp))
            .padding(16.dp),
    ) {
        Text(
            title,
            style = MaterialTheme.typography.titleMedium,
            color = GalvavexColors.TextPrimary,
        )
        // Description and its 4 dp gap appear only when a description is given.
        if (description != null) {
            Spacer(Modifier.height(4.dp))
            Text(
                description,
                style = MaterialTheme.typography.bodySmall,
                color = GalvavexColors.TextSecondary,
            )
        }
        // The 12 dp gap separates header from body whether or not a description was shown.
        Spacer(Modifier.height(12.dp))
        // The slot is composed inside this Column, so its top-level children stack vertically
        // under the header.
        content()
    }
}

/**
 * Pill badge for status-like content, coloured from the `KpiAccent`
 * palette so call sites stay declarative.
 */
@Composable
fun StatusPill(
    text: String,
    accent: KpiAccent = KpiAccent.Success,
    modifier: Modifier = Modifier,
) {
    // Same accent-to-colour mapping as KpiCard; the pill defaults to Success when no accent is
    // given.
    val (bg, fg) = when (accent) {
        KpiAccent.Neutral -> GalvavexColors.AccentLight to GalvavexColors.Accent
        KpiAccent.Success -> GalvavexColors.SuccessLight to GalvavexColors.Success
        KpiAccent.Warning -> GalvavexColors.WarningLight to GalvavexColors.Warning
        KpiAccent.Danger -> GalvavexColors.DangerLight to GalvavexColors.Danger
        KpiAccent.Orange -> GalvavexColors.OrangeLight to GalvavexColors.Orange
    }
    // A 999 dp corner radius exceeds half of any pill height, so corners are limited to a full
    // semicircle and the pill stays capsule-shaped at any text size.
    Box(
        modifier = modifier
            .clip(RoundedCornerShape(999.dp))
            .background(bg)
            .padding(horizontal = 10.dp, vertical = 4.dp),
    ) {
        Text(
            text,
            color = fg,
            style = MaterialTheme.typography.labelSmall,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
    }
}
