package fr.galvavex.edrmobile.core

import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.content.Context

/**
 * Detects the Android enrollment tier and MDM provider of the device.
 *
 * Best-effort — every call degrades gracefully on errors and returns
 * a sensible default.
 */
object MdmInspector {

    // ---- Tier constants --------------------------------------------------

    object Tier {
        /**
         * Declared for callers and stored values only; detectTier never returns this tier.
         */
        const val SUPERVISED = "supervised"
        const val DEVICE_OWNER = "device_owner"
        const val PROFILE_OWNER = "profile_owner"
        const val DEVICE_ADMIN = "device_admin"
        const val NONE = "none"
    }

    // ---- Known MDM provider package-name → family mapping ----------------

    /**
     * Maps known MDM Device-Policy-Controller package names to a
     * short provider family string ("intune" / "jamf" / …). The app's
     * own admin-component package is NOT included.
     */
    private val KNOWN_DPC_PROVIDERS: Map<String, String> = mapOf(
        "com.microsoft.windowsintune.companyportal" to "intune",
        "com.microsoft.intune" to "intune",
        "com.jamfsoftware.jamfpro" to "jamf",
        "com.jamf.management.android" to "jamf",
        "com.airwatch.androidagent" to "workspace_one",
        "com.airwatch.workspaceone" to "workspace_one",
        "com.vmware.workspaceone.intelligenthub" to "workspace_one",
        "com.hexnode.mdm" to "hexnode",
        "com.zenprise" to "citrix",
        "com.fiberlink.maas360.android.control" to "maas360",
        "net.soti.mobicontrol.androidwork" to "soti",
        "com.manageengine.mdm.android" to "manageengine",
        "com.promobitech.mobilock.pro" to "scalefusion",
    )

    /**
     * The tier is always one of the Tier constants; the provider is null only when no active admin
     * was found.
     */
    data class Snapshot(val tier: String, val provider: String?)

    // ---- Public API -------------------------------------------------------

    /**
     * Returns the strongest enrolment tier we can verify, in priority
     * order: [Tier.DEVICE_OWNER], [Tier.PROFILE_OWNER],
     * [Tier.DEVICE_ADMIN], then [Tier.NONE]. [Tier.SUPERVISED] is
     * never returned.
     */
    fun detectTier(context: Context): String {
        // A missing or wrongly typed policy service means no enrolment can be verified, so NONE is
        // returned rather than throwing.
        val dpm = context.getSystemService(Context.DEVICE_POLICY_SERVICE) as? DevicePolicyManager
            ?: return Tier.NONE

        // DO / PO checks; any failure counts as "not owner".
        val isDo = runCatching { dpm.isDeviceOwnerApp(context.packageName) }.getOrDefault(false)
        // Device owner is checked before profile owner so the stronger tier wins if both calls
        // report true.
        if (isDo) return Tier.DEVICE_OWNER

        val isPo = runCatching { dpm.isProfileOwnerApp(context.packageName) }.getOrDefault(false)
        if (isPo) return Tier.PROFILE_OWNER

        // Fall back to DEVICE_ADMIN when the agent is actively registered
        // as a device admin.
        val activeAdmins = runCatching { dpm.activeAdmins ?: emptyList() }
            .getOrElse { emptyList<ComponentName>() }
        // The tier only counts the agent's own receiver; other active admins affect the provider
        // result but never the tier.
        val ourAdmin = ComponentName(context, "fr.galvavex.edrmobile.admin.GalvavexDeviceAdminReceiver")
        if (activeAdmins.contains(ourAdmin)) return Tier.DEVICE_ADMIN

        return Tier.NONE
    }

    /**
     * Returns a best-effort MDM provider family string, or `null` when
     * no managed signal is present.
     *
     * Strategy (in priority order):
     *  - Iterate [DevicePolicyManager.getActiveAdmins] and check each
     *    package name against [KNOWN_DPC_PROVIDERS].
     *  - If an admin is present but unknown, return `"manual"`.
     *  - If no admin, return `null`.
     */
    fun detectProvider(context: Context): String? {
        val dpm = context.getSystemService(Context.DEVICE_POLICY_SERVICE) as? DevicePolicyManager
            ?: return null

        val candidates = mutableSetOf<String>()
        // A failure part-way through keeps the packages already collected rather than discarding
        // them.
        runCatching {
            for (admin in dpm.activeAdmins ?: emptyList()) {
                candidates.add(admin.packageName)
            }
        }

        for (pkg in candidates) {
            // The first known package in iteration order wins, and a mutable set keeps insertion
            // order, so the order of the active-admin list decides between two known providers.
            KNOWN_DPC_PROVIDERS[pkg]?.let { return it }
        }
        // Any active admin makes this non-null, including the agent's own receiver, which is not
        // in the known list, so enrolling only as device admin yields "manual".
        return if (candidates.isNotEmpty()) "manual" else null
    }

    /** One-call convenience: returns both pieces in a single snapshot. */
    fun snapshot(context: Context): Snapshot =
        Snapshot(tier = detectTier(context), provider = detectProvider(context))

    /**
     * Looks up a package name in [KNOWN_DPC_PROVIDERS] without
     * requiring a live [DevicePolicyManager].
     */
    internal fun providerForPackage(pkg: String): String? = KNOWN_DPC_PROVIDERS[pkg]
}
