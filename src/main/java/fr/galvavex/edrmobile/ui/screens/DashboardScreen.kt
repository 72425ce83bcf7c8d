/*
 * Shows a security dashboard: a headline protection state, a licence pill, four summary tiles, two
 * information cards and a help card. Its data comes from computeStats, which runs off the main
 * thread whenever the network filter's running state changes. computeStats counts non-system apps
 * and those the Rust analyzer flags, reads the licence and evaluates device posture into one
 * DashboardStats snapshot. protectionState then picks the headline from that snapshot by a fixed
 * priority. Turning the filter on goes through the platform VPN consent, shown after an in-app
 * rationale dialog, before the service is started. A posture bottom sheet lists the signals behind
 * the posture verdict.
 */
package fr.galvavex.edrmobile.ui.screens

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.net.Uri
import android.net.VpnService
import android.os.Build
import android.provider.Settings
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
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
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Apps
import androidx.compose.material.icons.outlined.Public
import androidx.compose.material.icons.outlined.Security
import androidx.compose.material.icons.outlined.Warning
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import fr.galvavex.edrmobile.GalvavexApp
import fr.galvavex.edrmobile.R
import fr.galvavex.edrmobile.core.AndroidPostureProbes
import fr.galvavex.edrmobile.core.AppMetadata
import fr.galvavex.edrmobile.core.PostureReport
import fr.galvavex.edrmobile.core.PostureSignal
import fr.galvavex.edrmobile.core.RustCore
import fr.galvavex.edrmobile.ui.components.KpiAccent
import fr.galvavex.edrmobile.ui.components.KpiCard
import fr.galvavex.edrmobile.ui.components.ProtectionHeadline
import fr.galvavex.edrmobile.ui.components.ProtectionState
import fr.galvavex.edrmobile.ui.components.SectionCard
import fr.galvavex.edrmobile.ui.components.StatusPill
import fr.galvavex.edrmobile.ui.theme.GalvavexColors
import fr.galvavex.edrmobile.vpn.GalvavexVpnService
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Dashboard — centres around a single [ProtectionHeadline] hero block,
 * followed by secondary KPI tiles in rows of two and informational
 * section cards.
 */
@Composable
fun DashboardScreen(onSeeAllApps: () -> Unit, modifier: Modifier = Modifier) {
    val ctx = LocalContext.current
    // Only computeStats replaces this snapshot, always as a whole object. Tiles, headline and the
    // help email all read this one value, so they change together.
    var stats by remember { mutableStateOf(DashboardStats()) }

    // Bottom-sheet expansion state for the posture tile.
    var showPostureSheet by remember { mutableStateOf(false) }

    // Keyed on whether the network filter runs, so it runs when the screen enters composition and
    // again when the filter starts or stops, not on other recompositions.
    // Until it finishes, every tile shows the DashboardStats defaults: zero apps, "—" posture and
    // no licence pill.
    val vpnRunning by GalvavexVpnService.active.collectAsState()
    LaunchedEffect(vpnRunning) {
        // The package scan and the Rust calls block, so they run on the IO dispatcher. If
        // vpnRunning changes mid-scan, the effect is cancelled and withContext throws on return
        // instead of assigning, so a stale snapshot never overwrites a newer one.
        stats = withContext(Dispatchers.IO) { computeStats(ctx) }
    }

    // Enabling the filter: the system's VPN consent is asked first (after our rationale) unless
    // it was already given; a refusal leaves the filter off and says so.
    var vpnConsent by remember { mutableStateOf<Intent?>(null) }
    // Set only when the system consent screen returns without RESULT_OK. It is cleared at the
    // start of each new enable attempt, so the red message under the firewall card shows only for
    // the latest refusal.
    var vpnDenied by remember { mutableStateOf(false) }
    // The launcher is registered during composition so it survives recomposition. Its callback
    // starts the service only on RESULT_OK.
    val consentLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.StartActivityForResult(),
    ) { result ->
        if (result.resultCode == Activity.RESULT_OK) GalvavexVpnService.startProtection(ctx) else vpnDenied = true
    }
    // VpnService.prepare returns null once this app already holds VPN consent, so the service
    // starts at once. Otherwise the returned consent Intent is stored, and storing it is what
    // opens the rationale dialog below.
    val onEnableFilter: () -> Unit = {
        vpnDenied = false
        val consent = VpnService.prepare(ctx)
        if (consent == null) GalvavexVpnService.startProtection(ctx) else vpnConsent = consent
    }
    // The dialog shows while a consent Intent is pending. Dismissing it drops the Intent without
    // launching anything. Confirming clears it first, so the dialog closes, then hands that same
    // Intent to the system consent screen.
    vpnConsent?.let { consent ->
        AlertDialog(
            onDismissRequest = { vpnConsent = null },
            title = { Text(stringResource(R.string.vpn_action_enable)) },
            text = { Text(stringResource(R.string.perm_vpn_rationale)) },
            confirmButton = {
                TextButton(onClick = { vpnConsent = null; consentLauncher.launch(consent) }) { Text("Continuer") }
            },
        )
    }

    // ── Posture bottom sheet ──────────────────────────────────────
    if (showPostureSheet && stats.postureReport != null) {
        // The sheet needs both the flag and a report; the report is null when posture evaluation
        // failed. stats is a delegated var, so Kotlin cannot smart-cast its property after the
        // check, hence the non-null assertion.
        PostureDetailsSheet(
            report = stats.postureReport!!,
            postureLabel = stats.postureLabel,
            postureAccent = stats.postureAccent,
            onDismiss = { showPostureSheet = false },
        )
    }

    // The whole screen scrolls as one column, so cards of any height fit on small displays.
    Column(
        modifier = modifier
            .fillMaxSize()
            .background(GalvavexColors.BgBody)
            .verticalScroll(rememberScrollState())
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        // ── Hero block: overall protection state ─────────────────
        ProtectionHeadline(
            state = protectionState(stats, onSeeAllApps, onEnableFilter) { showPostureSheet = true },
        )

        // ── License pill ─────────────────────────────────────────
        stats.licensePill?.let { (label, accent) ->
            Row(verticalAlignment = Alignment.CenterVertically) {
                // This row appears only when computeStats produced a pill. A failed licence read
                // or an unrecognised licence kind hides it entirely.
                Text(
                    "Licence",
                    modifier = Modifier.weight(1f),
                    color = GalvavexColors.TextSecondary,
                    style = MaterialTheme.typography.titleSmall,
                )
                StatusPill(label, accent)
            }
        }

        // ── KPI grid ──────────────────────────────────────────────
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // Orange with a "tap to see" hint when at least one app is flagged; green with "no
            // alert" at zero. Either way, tapping goes to the apps list.
            KpiCard(
                label = "Applis signalées",
                value = "${stats.suspiciousApps}",
                modifier = Modifier.weight(1f),
                icon = Icons.Outlined.Warning,
                accent = if (stats.suspiciousApps > 0) KpiAccent.Orange else KpiAccent.Success,
                helper = if (stats.suspiciousApps > 0) "Toucher pour voir" else "Aucune alerte",
                onClick = onSeeAllApps,
            )
            // When posture evaluation failed, the report is null, the value is "—" and no click
            // handler is passed, so there is nothing to open.
            KpiCard(
                label = "Posture appareil",
                value = stats.postureLabel,
                modifier = Modifier.weight(1f),
                icon = Icons.Outlined.Security,
                accent = stats.postureAccent,
                helper = if (stats.postureReport != null) "Toucher pour voir" else "Vérification d'intégrité",
                onClick = if (stats.postureReport != null) {
                    { showPostureSheet = true }
                } else null,
            )
        }

        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // This reads the snapshot's vpnActive, not vpnRunning. After the filter starts, the
            // tile still says "Off" until the recomputation launched by the state change
            // completes.
            KpiCard(
                label = "Network filter",
                value = if (stats.vpnActive) "Active" else "Off",
                modifier = Modifier.weight(1f),
                icon = Icons.Outlined.Public,
                accent = if (stats.vpnActive) KpiAccent.Success else KpiAccent.Warning,
                helper = "Phishing-domain blocker",
            )
            // This counts only apps without FLAG_SYSTEM, including those whose analysis threw.
            KpiCard(
                label = "Apps installed",
                value = "${stats.totalApps}",
                modifier = Modifier.weight(1f),
                icon = Icons.Outlined.Apps,
                accent = KpiAccent.Neutral,
                helper = "Scanned on this device",
            )
        }

        // ── Informational section cards (network + app status) ─────
        SectionCard(
            title = "Pare-feu réseau",
            description = "Lorsqu'il est actif, le pare-feu bloque les sites de phishing et les domaines malveillants avant qu'ils ne se chargent. Aucune donnée ne quitte votre téléphone.",
        ) {
            // The refusal message is the only content of the firewall card.
            if (vpnDenied) Text(stringResource(R.string.vpn_permission_denied), color = GalvavexColors.Danger)
        }

        // The description switches on the exact flagged count; one or more gives the pluralised
        // sentence with the number, e.g. "3 application(s) …".
        SectionCard(
            title = "Applications signalées",
            description = if (stats.suspiciousApps == 0)
                "Aucune application suspecte sur cet appareil."
            else
                "${stats.suspiciousApps} application(s) demandent des autorisations incohérentes avec leur usage déclaré.",
        ) {
            OutlinedButton(
                onClick = onSeeAllApps,
                modifier = Modifier.fillMaxWidth(),
            ) {
                // Both labels navigate to the same apps list; only the wording depends on whether
                // anything was flagged.
                Text(if (stats.suspiciousApps > 0) "Voir les applications signalées" else "Voir toutes les applications")
            }
        }

        // ── Help card ─────────────────────────────────────────────
        ContactItCard(stats, onSeeAllApps)
        // Trailing space so the last card is not flush with the bottom of the scroll area.
        Spacer(Modifier.height(16.dp))
    }
}

// ─── Derived UI helpers ─────────────────────────────────────────

private fun protectionState(
    stats: DashboardStats,
    onSeeAllApps: () -> Unit,
    onEnableFilter: () -> Unit,
    onShowPosture: () -> Unit,
): ProtectionState =
    when {
        // The first matching branch wins, so order is the priority: compromised posture, then
        // flagged apps, then filter off, then risky posture, then protected. For example, an "À
        // risque" posture with the filter off yields the enable-filter action, not the posture
        // details. Labels are compared in both French and English spellings.
        stats.postureLabel == "Compromis" || stats.postureLabel == "Compromised" ->
            ProtectionState.ThreatDetected(
                subtitle = "Votre appareil est probablement compromis. Contactez votre service informatique sans tarder.",
                ctaLabel = "Examiner les détails",
                onCtaClick = onSeeAllApps,
            )
        // Any non-zero count is treated as a threat, above a disabled filter.
        stats.suspiciousApps > 0 ->
            ProtectionState.ThreatDetected(
                subtitle = "${stats.suspiciousApps} application(s) ont été signalées. Vérifiez si vous reconnaissez chacune d'entre elles.",
                ctaLabel = "Examiner les applications",
                onCtaClick = onSeeAllApps,
            )
        // The action asks for the VPN consent, then starts the network filter.
        !stats.vpnActive ->
            ProtectionState.ActionRequired(
                subtitle = "Activez le pare-feu réseau pour bloquer les sites de phishing avant qu'ils ne se chargent.",
                ctaLabel = "Activer le pare-feu",
                onCtaClick = onEnableFilter,
            )
        // Reached only when the filter is on, no app is flagged and posture is not compromised.
        // The call to action opens the posture sheet instead of the apps list.
        stats.postureLabel == "À risque" || stats.postureLabel == "At risk" ->
            ProtectionState.ActionRequired(
                subtitle = "Votre appareil présente quelques anomalies. Vérifiez les recommandations ci-dessous.",
                ctaLabel = "Voir les détails",
                onCtaClick = onShowPosture,
            )
        else ->
            ProtectionState.Protected(
                subtitle = "Pare-feu actif, intégrité vérifiée, aucune application signalée.",
            )
    }

// ─── Data ────────────────────────────────────────────────────────

/**
 * One-shot snapshot computed off-thread. Counts the non-system apps and
 * those the Rust analyzer flags, reads the licence status and evaluates
 * the device posture.
 */
private fun computeStats(ctx: Context): DashboardStats {
    // Called on an IO thread; every step below blocks.
    val pm = ctx.packageManager
    // Flags 0 asks for no extra metadata per app. Apps carrying FLAG_SYSTEM are dropped, which
    // also removes updated preinstalled apps, since they keep that flag.
    val apps = pm.getInstalledApplications(0)
        .filter { (it.flags and ApplicationInfo.FLAG_SYSTEM) == 0 }
    // The total is fixed before analysis, so apps that later fail are still counted as installed
    // but never as flagged.
    val total = apps.size
    var flagged = 0
    for (info in apps) {
        try {
            // GET_PERMISSIONS is needed for requestedPermissions to be filled. The array is null
            // for an app that requests none, hence the fallback to an empty list.
            val pkg = pm.getPackageInfo(info.packageName, PackageManager.GET_PERMISSIONS)
            val perms: List<String> = pkg.requestedPermissions?.toList() ?: emptyList()
            // The platform category integer is converted to the analyzer's string form by
            // mapCategoryForDashboard.
            val meta = AppMetadata(
                package_name = info.packageName,
                display_name = info.loadLabel(pm).toString(),
                category = mapCategoryForDashboard(info.category),
                declared_permissions = perms,
            )
            // Only `suspicious` / `dangerous` count towards the
            // headline.
            val analysis = RustCore.analyzeApp(meta)
            // Any other verdict string, including ones the analyzer may add later, leaves the app
            // unflagged.
            if (analysis.verdict == "suspicious" || analysis.verdict == "dangerous") flagged++
        } catch (_: Throwable) { /* skip on failure */ }
    }
    val license = try {
        // A null ANDROID_ID is passed on as an empty string, so the licence call always receives a
        // String.
        val uuid = Settings.Secure.getString(ctx.contentResolver, Settings.Secure.ANDROID_ID) ?: ""
        RustCore.readLicenseStatus(GalvavexApp.dataDir, uuid)
    } catch (_: Throwable) { null }
    // Each licence kind maps to a label and accent; an unrecognised kind gives null and no pill. A
    // trial with no day count shows "Trial: ? days".
    val licensePill = license?.let { ls ->
        when (ls.kind) {
            "paid" -> "License active" to KpiAccent.Success
            "trial" -> "Trial: ${ls.days_remaining ?: "?"} days" to KpiAccent.Warning
            "trial_expired" -> "Trial expired" to KpiAccent.Danger
            else -> null
        }
    }
    // Probe collection and evaluation share one try. A failure in either gives a null report, the
    // "—" label and a neutral accent, which disables the posture tile's tap and the sheet.
    val (report, postureLabel, postureAccent) = try {
        val r = RustCore.evaluatePosture(AndroidPostureProbes.collect(ctx))
        // Known verdicts get French labels matched by protectionState. An unknown verdict is shown
        // capitalised with a neutral accent, e.g. "unusual" becomes "Unusual", and then never
        // reaches the compromised or at-risk branches.
        val (label, accent) = when (r.verdict) {
            "healthy" -> "Sain" to KpiAccent.Success
            "acceptable" -> "Acceptable" to KpiAccent.Success
            "risky" -> "À risque" to KpiAccent.Warning
            "compromised" -> "Compromis" to KpiAccent.Danger
            else -> r.verdict.replaceFirstChar { it.uppercase() } to KpiAccent.Neutral
        }
        Triple(r, label, accent)
    } catch (_: Throwable) {
        // Matches the "—" default the tiles show before the first snapshot.
        Triple(null, "—", KpiAccent.Neutral)
    }
    /**
     * vpnActive says whether GalvavexVpnService's filter runs at the time of the snapshot.
     */
    return DashboardStats(
        totalApps = total,
        suspiciousApps = flagged,
        vpnActive = GalvavexVpnService.active.value,
        postureLabel = postureLabel,
        postureAccent = postureAccent,
        postureReport = report,
        licensePill = licensePill,
    )
}

/**
 * Converts the platform ApplicationInfo category into the lowercase names passed to the analyzer,
 * e.g. CATEGORY_VIDEO becomes "entertainment". CATEGORY_UNDEFINED and any unlisted category become
 * "unknown".
 */
private fun mapCategoryForDashboard(c: Int): String = when (c) {
    ApplicationInfo.CATEGORY_GAME -> "games"
    ApplicationInfo.CATEGORY_AUDIO -> "music"
    ApplicationInfo.CATEGORY_VIDEO -> "entertainment"
    ApplicationInfo.CATEGORY_IMAGE -> "photography"
    ApplicationInfo.CATEGORY_SOCIAL -> "social"
    ApplicationInfo.CATEGORY_NEWS -> "news"
    ApplicationInfo.CATEGORY_MAPS -> "maps"
    ApplicationInfo.CATEGORY_PRODUCTIVITY -> "productivity"
    else -> "unknown"
}

// ─── Posture bottom sheet ─────────────────────────────────────────

@Composable
@OptIn(ExperimentalMaterial3Api::class)
private fun PostureDetailsSheet(
    report: PostureReport,
    postureLabel: String,
    postureAccent: KpiAccent,
    onDismiss: () -> Unit,
) {
    // Leaving skipPartiallyExpanded false allows a half-height state before full expansion.
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = false)
    // Dismissing calls onDismiss, which clears the screen's flag and so removes this sheet from
    // composition.
    ModalBottomSheet(onDismissRequest = onDismiss, sheetState = sheetState) {
        androidx.compose.foundation.layout.Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 20.dp, vertical = 8.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Text(
                "Posture de l'appareil",
                color = GalvavexColors.TextPrimary,
                style = MaterialTheme.typography.titleLarge,
            )
            Row(verticalAlignment = Alignment.CenterVertically) {
                StatusPill(postureLabel, postureAccent)
                Spacer(Modifier.width(12.dp))
                Text(
                    "Score : ${report.risk_score} / 100",
                    color = GalvavexColors.TextSecondary,
                    style = MaterialTheme.typography.bodyMedium,
                )
            }
            // An empty signal list shows a reassuring sentence instead of a header with a count of
            // zero.
            if (report.signals.isEmpty()) {
                Text(
                    "Aucun signal particulier — l'analyse n'a rien détecté de notable sur votre appareil.",
                    color = GalvavexColors.TextSecondary,
                    style = MaterialTheme.typography.bodyLarge,
                )
            } else {
                Text(
                    "Signaux détectés (${report.signals.size}) :",
                    color = GalvavexColors.TextPrimary,
                    style = MaterialTheme.typography.bodyLarge,
                    fontWeight = FontWeight.Medium,
                )
                // Signals are listed in the order the report holds them; no sorting is applied.
                for (s in report.signals) {
                    SignalRow(s)
                }
            }
            Spacer(Modifier.height(16.dp))
        }
    }
}

/**
 * Draws one posture signal: a coloured severity dot and label, its weight, and its message
 * underneath.
 */
@Composable
private fun SignalRow(signal: PostureSignal) {
    androidx.compose.foundation.layout.Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 4.dp),
        verticalArrangement = Arrangement.Top,
    ) {
        Row(verticalAlignment = androidx.compose.ui.Alignment.CenterVertically) {
            // Severity bands come from the weight alone: 20 or more is critical (red), 10 to 19 is
            // important (orange), below 10 is minor (grey). A weight of 15 shows an orange dot,
            // "Important" and "+15".
            val (dotColor, dotLabel) = when {
                signal.weight >= 20 -> GalvavexColors.Danger to "Critique"
                signal.weight >= 10 -> GalvavexColors.Orange to "Important"
                else -> GalvavexColors.TextSecondary to "Mineur"
            }
            // A 10 dp circle: clipping to CircleShape before the background is what makes the fill
            // round.
            Box(
                Modifier
                    .size(10.dp)
                    .clip(androidx.compose.foundation.shape.CircleShape)
                    .background(dotColor),
            )
            Spacer(Modifier.width(8.dp))
            Text(
                dotLabel,
                modifier = Modifier.weight(1f),
                color = GalvavexColors.TextSecondary,
                style = MaterialTheme.typography.labelSmall,
            )
            Text(
                "+${signal.weight}",
                color = GalvavexColors.TextSecondary,
                style = MaterialTheme.typography.labelSmall,
            )
        }
        Spacer(Modifier.height(2.dp))
        // The message goes on its own line so long text wraps at full width rather than beside the
        // severity label.
        Text(
            signal.message,
            color = GalvavexColors.TextPrimary,
            style = MaterialTheme.typography.bodyMedium,
        )
    }
}

/**
 * Offers a prefilled support email built from the current snapshot, and a second route to the apps
 * list.
 */
@Composable
private fun ContactItCard(stats: DashboardStats, onSeeAllApps: () -> Unit) {
    val ctx = LocalContext.current
    SectionCard(
        title = "Besoin d'aide ?",
        description = "Une appli vous semble douteuse ou un message d'alerte vous inquiète ? " +
            "Contactez votre service informatique — ils ont le contexte de votre appareil pour décider.",
    ) {
        // The body is built from the snapshot at click time, so before the first computation it
        // reports "—" and zero flagged apps.
        Button(
            onClick = {
                val subject = Uri.encode("[GalvaVex] Demande d'assistance")
                val body = Uri.encode(buildString {
                    // Each appendLine ends with a newline, which Uri.encode percent-encodes along
                    // with spaces and accented characters, so the mailto query stays valid.
                    appendLine("Bonjour,")
                    appendLine()
                    appendLine("J'ai une question concernant la sécurité de mon téléphone.")
                    appendLine()
                    appendLine("--")
                    appendLine("Posture : ${stats.postureLabel}")
                    appendLine("Pare-feu réseau : ${if (stats.vpnActive) "actif" else "désactivé"}")
                    appendLine("Applications signalées : ${stats.suspiciousApps}")
                    appendLine("Modèle : ${Build.MANUFACTURER} ${Build.MODEL}")
                    appendLine("Android : ${Build.VERSION.RELEASE}")
                })
                val intent = Intent(Intent.ACTION_SENDTO).apply { data = Uri.parse("mailto:?subject=$subject&body=$body") }
                runCatching { ctx.startActivity(intent) }
            },
            modifier = Modifier.fillMaxWidth().height(48.dp),
        ) { Text("Joindre le service informatique") }
        Spacer(Modifier.height(8.dp))
        // Same navigation as the dashboard's other apps-list entry points.
        OutlinedButton(
            onClick = onSeeAllApps,
            modifier = Modifier.fillMaxWidth().height(48.dp),
        ) { Text("Voir les détails") }
    }
}
