/*
 * Holds the dashboard figures: app counts, VPN status, posture display and an optional license
 * pill.
 */
package fr.galvavex.edrmobile.ui.screens

import fr.galvavex.edrmobile.core.PostureReport
import fr.galvavex.edrmobile.ui.components.KpiAccent

/**
 * Every field has a default, so DashboardStats() shows zeros, a dash and a neutral accent.
 */
data class DashboardStats(
    val totalApps: Int = 0,
    val suspiciousApps: Int = 0,
    val vpnActive: Boolean = false,
    val postureLabel: String = "—",
    val postureAccent: KpiAccent = KpiAccent.Neutral,
    val postureReport: PostureReport? = null,
    val licensePill: Pair<String, KpiAccent>? = null,
)
