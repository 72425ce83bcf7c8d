/*
 * Lists the device's installed non-system apps, each with a risk verdict from the native analyzer,
 * and offers actions for each app in a bottom sheet. On first composition, AppListScreen shows a
 * spinner while buildState runs on the IO dispatcher. buildState reads each package's permissions
 * and version, wraps them in AppMetadata, asks RustCore.analyzeApp for a report and sorts the rows
 * by descending risk score. AppList holds the tapped row as its only UI state: a non-null row
 * composes AppActionSheet, and each of the sheet's three actions ends in closeActionSheet, which
 * hides the sheet before clearing that row. Verdict strings become colours, glyphs and French
 * labels in AppCard, and are mapped again by verdictLabel for the report email.
 */
package fr.galvavex.edrmobile.ui.screens

import android.content.Context
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Delete
import androidx.compose.material.icons.outlined.Info
import androidx.compose.material.icons.outlined.MailOutline
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.SheetState
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import fr.galvavex.edrmobile.core.AppMetadata
import fr.galvavex.edrmobile.core.RustCore
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@Composable
fun AppListScreen(modifier: Modifier = Modifier) {
    val ctx = LocalContext.current
    // Starts as Loading and is replaced exactly once, by the Loaded result of the scan; there is
    // no path back to Loading or to an error state.
    var state by remember { mutableStateOf<AppListState>(AppListState.Loading) }

    // The Unit key runs the scan once each time the screen enters composition. The coroutine is
    // cancelled if the screen leaves, and coming back rescans because the remembered state is
    // lost.
    LaunchedEffect(Unit) {
        // Package queries and the native analysis run off the main thread. Only the assignment of
        // the finished result happens back on the composition's dispatcher.
        state = withContext(Dispatchers.IO) { buildState(ctx) }
    }

    // Copying the delegated property into a local val lets the `is Loaded` branch smart-cast `s`
    // to read `items`.
    when (val s = state) {
        AppListState.Loading -> Box(modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            CircularProgressIndicator()
        }
        is AppListState.Loaded -> AppList(s.items, modifier)
    }
}

/**
 * Tap → bottom sheet avec actions (Désinstaller / Signaler à
 * IT) + texte explicatif. Le tap ouvre le bottom sheet, pas un écran de
 * détail dédié.
 */
@Composable
private fun AppList(items: List<AppRow>, modifier: Modifier = Modifier) {
    // Holds the row whose sheet is open. Null means no sheet. The tap handler sets it and the
    // sheet's onDismiss clears it, so at most one sheet exists at a time.
    var actionSheetRow by remember { mutableStateOf<AppRow?>(null) }
    LazyColumn(
        modifier = modifier
            .fillMaxSize()
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        items(items) { row ->
            AppCard(
                row = row,
                onClick = { actionSheetRow = row },
            )
        }
    }

    // The sheet lives only while a row is selected, so its sheet state and coroutine scope are
    // recreated for each opened row.
    actionSheetRow?.let { row ->
        AppActionSheet(
            row = row,
            onDismiss = { actionSheetRow = null },
        )
    }
}

/**
 * Renders one app as a tappable card: a coloured verdict badge, the label, the score, the package
 * name and up to two signal lines. Any verdict outside the four known strings falls back to the
 * outline colour, a "?" glyph and the raw verdict text as its label.
 */
@Composable
private fun AppCard(row: AppRow, onClick: () -> Unit) {
    val verdictColor = when (row.report.verdict) {
        "trusted" -> Color(0xFF2E7D32)
        "caution" -> Color(0xFFFFB300)
        "suspicious" -> Color(0xFFEF6C00)
        "dangerous" -> Color(0xFFC62828)
        else -> MaterialTheme.colorScheme.outline
    }
    val verdictGlyph = when (row.report.verdict) {
        "trusted" -> "✓"
        "caution" -> "!"
        "suspicious" -> "✕"
        "dangerous" -> "✕"
        else -> "?"
    }
    // Same mapping as verdictLabel further down; a new verdict string has to be added to this
    // block, the two above and that function so the card and the email agree.
    val verdictLabel = when (row.report.verdict) {
        "trusted" -> "App de confiance"
        "caution" -> "À surveiller"
        "suspicious" -> "Suspecte"
        "dangerous" -> "Dangereuse"
        else -> row.report.verdict
    }

    Card(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick),
    ) {
        Column(modifier = Modifier.padding(12.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // Cercle de verdict ; `contentDescription` formulé depuis
                // le label traduit du verdict.
                Box(
                    modifier = Modifier
                        .size(20.dp)
                        .clip(CircleShape)
                        .background(verdictColor)
                        .semantics {
                            // The badge itself shows only a glyph, so screen readers get the
                            // translated verdict from this description instead; for "caution" it
                            // reads "Verdict : À surveiller".
                            contentDescription = "Verdict : $verdictLabel"
                        },
                    contentAlignment = Alignment.Center,
                ) {
                    Text(
                        verdictGlyph,
                        color = Color.White,
                        style = MaterialTheme.typography.bodySmall,
                        fontWeight = FontWeight.Bold,
                    )
                }
                Spacer(Modifier.width(10.dp))
                Text(
                    text = row.label,
                    fontWeight = FontWeight.SemiBold,
                    style = MaterialTheme.typography.bodyLarge,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                    modifier = Modifier.weight(1f),
                )
                Text(
                    text = "${row.report.risk_score}",
                    color = verdictColor,
                    fontWeight = FontWeight.Bold,
                )
            }
            Spacer(Modifier.height(2.dp))
            Text(
                text = row.report.package_name,
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.outline,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
            )
            // Shows at most the first two signals, in report order; an empty list adds no lines
            // and the card ends at the package name.
            row.report.signals.take(2).forEach { sig ->
                Spacer(Modifier.height(4.dp))
                Text(
                    "• ${sig.message}",
                    style = MaterialTheme.typography.bodySmall,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 2,
                )
            }
        }
    }
}

// =============================================================================
// Bottom sheet
// =============================================================================

/**
 * Bottom sheet ouvert au tap d'une carte app. Propose 3 actions explicites :
 *
 * - "Désinstaller cette application" : déclenche l'intent système
 *   `ACTION_DELETE` qui ouvre la boîte de dialogue de désinstallation Android
 *   (jamais d'auto-suppression — c'est toujours l'utilisateur qui décide).
 *
 * - "Signaler à mon service IT" : prépare un email pré-rempli via
 *   `mailto:` avec les infos de l'app (nom, package, verdict, score,
 *   signaux). L'email s'ouvre dans l'app mail de l'utilisateur,
 *   il clique sur Envoyer.
 *
 * - "En savoir plus" : ferme simplement le sheet. Il n'y a pas d'écran de
 *   détail dédié — la carte présente déjà les 2 premiers signaux, et le mail
 *   de signalement sert de "détail" en pratique.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun AppActionSheet(row: AppRow, onDismiss: () -> Unit) {
    val ctx = LocalContext.current
    // Shared with closeActionSheet, which animates this state to hidden before the row is cleared.
    val sheetState = rememberModalBottomSheetState()
    // Scope tied to the sheet's composition, used only to launch the hide animation from click
    // handlers, which are not suspending.
    val scope = rememberCoroutineScope()

    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = sheetState,
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 20.dp, vertical = 8.dp),
        ) {
            Text(
                text = row.label,
                fontWeight = FontWeight.SemiBold,
                style = MaterialTheme.typography.titleMedium,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
            )
            Text(
                text = row.report.package_name,
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.outline,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
            )
            Spacer(Modifier.height(16.dp))

            // 1) Désinstaller
            ActionRow(
                icon = Icons.Outlined.Delete,
                label = "Désinstaller cette application",
                helper = "Ouvre la confirmation système Android",
                onClick = {
                    val intent = Intent(Intent.ACTION_DELETE).apply {
                        // A `package:` URI naming the app is what ACTION_DELETE uses to pick the
                        // app whose uninstall dialog opens.
                        data = Uri.parse("package:${row.report.package_name}")
                        // Lets the activity start even when the context from LocalContext is not
                        // an Activity.
                        addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    }
                    try {
                        // Any failure to start the activity is swallowed, so the sheet still
                        // closes on the next line whether or not the dialog appeared.
                        ctx.startActivity(intent)
                    } catch (_: Throwable) {
                        // Si l'intent ne peut pas être géré, on
                        // ferme le sheet et l'utilisateur peut passer par
                        // Réglages → Applications.
                    }
                    closeActionSheet(scope, sheetState, onDismiss)
                },
            )

            // 2) Signaler à mon service IT (mailto)
            ActionRow(
                icon = Icons.Outlined.MailOutline,
                label = "Signaler à mon service IT",
                helper = "Email pré-rempli avec le contexte",
                onClick = {
                    val subject = Uri.encode(
                        "[Norvane] Application signalée : ${row.label}",
                    )
                    val body = Uri.encode(
                        buildString {
                            append("Bonjour,\n\n")
                            append("L'application suivante a été signalée par Norvane ")
                            append("sur mon téléphone :\n\n")
                            append("Nom : ${row.label}\n")
                            append("Package : ${row.report.package_name}\n")
                            append("Verdict : ${verdictLabel(row.report.verdict)}\n")
                            append("Score de risque : ${row.report.risk_score}/100\n\n")
                            // Unlike the card, which shows two, the email lists every signal; the
                            // whole section and its trailing blank line are skipped when there are
                            // none.
                            if (row.report.signals.isNotEmpty()) {
                                append("Signaux détectés :\n")
                                row.report.signals.forEach { sig ->
                                    append("- ${sig.message}\n")
                                }
                                append("\n")
                            }
                            append("Pouvez-vous me dire ce que je dois faire ?\n\n")
                            append("Merci.\n")
                        },
                    )
                    val intent = Intent(Intent.ACTION_SENDTO).apply {
                        // The address part is empty, so the user picks the recipient in the mail
                        // app. ACTION_SENDTO with a mailto URI is answered only by apps that
                        // handle mailto.
                        data = Uri.parse("mailto:?subject=$subject&body=$body")
                    }
                    try {
                        ctx.startActivity(intent)
                    } catch (_: Throwable) {
                        // Pas d'app mail installée → on ferme.
                    }
                    closeActionSheet(scope, sheetState, onDismiss)
                },
            )

            // 3) En savoir plus
            ActionRow(
                icon = Icons.Outlined.Info,
                label = "En savoir plus",
                helper = "Voir les signaux détectés",
                onClick = {
                    closeActionSheet(scope, sheetState, onDismiss)
                },
            )

            Spacer(Modifier.height(16.dp))
        }
    }
}

@OptIn(ExperimentalMaterial3Api::class)
private fun closeActionSheet(
    scope: CoroutineScope,
    sheetState: SheetState,
    onDismiss: () -> Unit,
) {
    // hide() suspends until the slide-out animation ends. onDismiss runs only after the coroutine
    // completes and the sheet is no longer visible, so clearing the row does not cut the animation
    // off. If hide is interrupted while the sheet is still showing, the sheet stays open.
    scope.launch { sheetState.hide() }.invokeOnCompletion {
        if (!sheetState.isVisible) onDismiss()
    }
}

/**
 * One full-width tappable action line, with an icon, a bold label and a muted helper text beneath
 * it; the whole row is the click target.
 */
@Composable
private fun ActionRow(
    icon: ImageVector,
    label: String,
    helper: String,
    onClick: () -> Unit,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick)
            .padding(vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(
            icon,
            contentDescription = null,
            tint = MaterialTheme.colorScheme.onSurface,
            modifier = Modifier.size(24.dp),
        )
        Spacer(Modifier.width(16.dp))
        Column(modifier = Modifier.weight(1f)) {
            Text(label, fontWeight = FontWeight.Medium)
            Text(
                helper,
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.outline,
            )
        }
    }
}

/**
 * Verdict-to-French mapping used for the report email; an unknown verdict is passed through
 * unchanged.
 */
private fun verdictLabel(verdict: String): String = when (verdict) {
    "trusted" -> "App de confiance"
    "caution" -> "À surveiller"
    "suspicious" -> "Suspecte"
    "dangerous" -> "Dangereuse"
    else -> verdict
}

/**
 * Scanne les apps non-système installées et applique l'analyzer Rust.
 */
private fun buildState(ctx: Context): AppListState.Loaded {
    // Blocking PackageManager calls and one native analysis per app; it is called only from the IO
    // dispatcher in AppListScreen.
    val pm = ctx.packageManager
    // Flag 0 requests no extra data. Apps whose FLAG_SYSTEM bit is set are excluded; infix `and`
    // binds tighter than `==`, so the mask is tested before the comparison.
    val packages = pm.getInstalledApplications(0)
        .asSequence()
        .filter { it.flags and ApplicationInfo.FLAG_SYSTEM == 0 }
        .toList()

    val rows = packages.mapNotNull { info ->
        val pkg = try {
            // A second lookup is needed because ApplicationInfo has no permission list. If the
            // package disappears between the two calls, NameNotFoundException drops it from the
            // list instead of failing the whole scan.
            pm.getPackageInfo(info.packageName, PackageManager.GET_PERMISSIONS)
        } catch (_: PackageManager.NameNotFoundException) {
            return@mapNotNull null
        }
        // requestedPermissions is null for an app that requests none, which becomes an empty list.
        val perms = pkg.requestedPermissions?.toList() ?: emptyList()
        val metadata = AppMetadata(
            package_name = info.packageName,
            display_name = info.loadLabel(pm).toString(),
            category = mapCategory(info.category),
            declared_permissions = perms,
            // `longVersionCode` à partir d'API 28, sinon `versionCode`
            // converti en long.
            version_code = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                // On API 28 and later, longVersionCode carries both the major part and
                // versionCode; older devices only have the int versionCode, widened to long.
                pkg.longVersionCode
            } else {
                @Suppress("DEPRECATION")
                pkg.versionCode.toLong()
            },
        )
        // The row's label is the same loaded display name sent to the analyzer, so the card and
        // the report describe the same string.
        AppRow(
            label = metadata.display_name,
            report = RustCore.analyzeApp(metadata),
        )
    }

    // Tri par décroissant de risque pour mettre les apps suspectes en haut.
    val sorted = rows.sortedByDescending { it.report.risk_score }
    return AppListState.Loaded(sorted)
}

/**
 * Converts Android's ApplicationInfo category constant into the lowercase category string placed
 * in AppMetadata for the analyzer. Several names differ from Android's: video maps to
 * "entertainment", image to "photography" and accessibility to "tools". Any other value, including
 * an undefined category, becomes "unknown".
 */
private fun mapCategory(androidCategory: Int): String = when (androidCategory) {
    ApplicationInfo.CATEGORY_GAME -> "games"
    ApplicationInfo.CATEGORY_AUDIO -> "music"
    ApplicationInfo.CATEGORY_VIDEO -> "entertainment"
    ApplicationInfo.CATEGORY_IMAGE -> "photography"
    ApplicationInfo.CATEGORY_SOCIAL -> "social"
    ApplicationInfo.CATEGORY_NEWS -> "news"
    ApplicationInfo.CATEGORY_MAPS -> "maps"
    ApplicationInfo.CATEGORY_PRODUCTIVITY -> "productivity"
    ApplicationInfo.CATEGORY_ACCESSIBILITY -> "tools"
    else -> "unknown"
}
