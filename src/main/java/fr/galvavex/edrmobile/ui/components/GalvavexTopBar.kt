/*
 * Lays the top bar out as a single row: a column holding the fixed app name over a subtitle that
 * the caller supplies, then a help icon button at the end edge. The bar keeps no state of its own:
 * the subtitle and the click handler both come from its caller.
 */
package fr.galvavex.edrmobile.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.composables.icons.lucide.CircleHelp
import com.composables.icons.lucide.Lucide
import fr.galvavex.edrmobile.ui.theme.GalvavexColors

/**
 * App top bar: name, the current tab's subtitle and a help button. It pads itself below the
 * status bar, since the activity draws edge to edge.
 */
@Composable
fun GalvavexTopBar(onHelp: () -> Unit, subtitle: String, modifier: Modifier = Modifier) {
    // The background comes before the insets padding, so the white fill reaches up under the
    // status bar while the content sits below it.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .background(GalvavexColors.BgWhite)
            .windowInsetsPadding(WindowInsets.statusBars)
            .padding(start = 16.dp, end = 4.dp, top = 8.dp, bottom = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The weight gives the text column all the width the button leaves, which pushes the help
        // button to the end edge.
        Column(Modifier.weight(1f)) {
            Text(
                "GalvaVex EDR",
                style = MaterialTheme.typography.titleMedium,
                fontWeight = FontWeight.SemiBold,
                color = GalvavexColors.TextPrimary,
            )
            // The subtitle is taken from the caller, so the bar shows a new one each time the
            // caller passes a new value.
            Text(subtitle, style = MaterialTheme.typography.bodySmall, color = GalvavexColors.TextSecondary)
        }
        IconButton(onClick = onHelp) {
            // MainActivityTest finds this button by the "Help" content description.
            Icon(Lucide.CircleHelp, contentDescription = "Help", tint = GalvavexColors.Accent)
        }
    }
}
