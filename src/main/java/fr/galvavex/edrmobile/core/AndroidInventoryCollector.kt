/*
 * Builds a one-shot inventory snapshot of an Android device: collect reads the device id, a
 * timestamp and the hardware details, then walks the installed packages. Each probe of a system
 * service or the package manager is wrapped so that a missing service or a thrown exception yields
 * a default (0, null, "unknown" or an empty list) instead of aborting the whole snapshot. Apps are
 * reduced to non-system ones, and an app whose details fail to load is dropped from the list. No
 * state is kept between calls.
 */
package fr.galvavex.edrmobile.core

import android.app.ActivityManager
import android.content.Context
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.os.Build
import android.os.Environment
import android.os.PowerManager
import android.os.StatFs
import android.provider.Settings
import android.telephony.TelephonyManager
import android.util.DisplayMetrics
import android.view.WindowManager
import java.io.FileInputStream
import java.security.MessageDigest
import java.time.Instant
import java.time.format.DateTimeFormatter

/**
 * Collecteur d'inventaire appareil Android.
 *
 * Renseigne notamment :
 *  - taille de la partition `/data`
 *  - opérateur téléphonique (MCC/MNC via `TelephonyManager`)
 *
 * Plus enrichissements via `StatFs`/`DisplayMetrics` sur les
 * autres champs matériels (stockage, taille d'écran, …).
 *
 * On ne liste QUE les apps user-installed (`!FLAG_SYSTEM`).
 */
object AndroidInventoryCollector {

    /**
     * The package manager is fetched once and shared by every per-app lookup; named arguments are
     * evaluated in written order, so generated_at marks the start of collection, before the
     * hardware probes and the app scan.
     */
    fun collect(context: Context, agentVersion: String): InventorySnapshot {
        val pm = context.packageManager
        return InventorySnapshot(
            system_uuid     = systemUuid(context),
            agent_version   = agentVersion,
            generated_at    = nowRfc3339(),
            hardware        = collectHardware(context),
            apps            = collectApps(pm),
        )
    }

    private fun collectHardware(ctx: Context): HardwareInfo {
        // Both helpers return pairs, and each pair falls back as a whole: null to null for the
        // screen, 0 to 0 for storage.
        val (screenW, screenH) = screenSize(ctx)
        val (storageTotal, storageAvail) = primaryStorageMb()
        // cpu_count is coerced to at least 1, while kernel_version and cpu_model are passed
        // through and may be null.
        return HardwareInfo(
            platform          = "android",
            manufacturer      = Build.MANUFACTURER ?: "unknown",
            model             = Build.MODEL ?: "unknown",
            os_name           = "Android",
            os_version        = Build.VERSION.RELEASE ?: "unknown",
            kernel_version    = System.getProperty("os.version"),
            cpu_model         = Build.HARDWARE,
            cpu_count         = Runtime.getRuntime().availableProcessors().coerceAtLeast(1),
            ram_total_mb      = ramTotalMb(ctx),
            disk_total_mb     = storageTotal,
            disk_free_mb      = storageAvail,
            screen_width_px   = screenW,
            screen_height_px  = screenH,
            carrier_mcc_mnc   = carrierMccMnc(ctx),
            battery_saver     = isBatterySaver(ctx),
        )
    }

    /**
     * Integer division truncates to whole MiB, e.g. 3,900,000,000 bytes / 1024 / 1024 = 3719;
     * returns 0 when the activity manager is unavailable.
     */
    private fun ramTotalMb(ctx: Context): Long {
        val am = ctx.getSystemService(Context.ACTIVITY_SERVICE) as? ActivityManager ?: return 0L
        val mi = ActivityManager.MemoryInfo().also { am.getMemoryInfo(it) }
        return mi.totalMem / 1024 / 1024
    }

    private fun primaryStorageMb(): Pair<Long, Long> {
        // /data est la partition "primary user storage" sur Android.
        return runCatching {
            val stat = StatFs(Environment.getDataDirectory().absolutePath)
            // Multiplying before dividing keeps precision in Long arithmetic, e.g. 4096-byte
            // blocks × 15,000,000 blocks = 60,000,000 KiB, which truncates to 58593 MiB.
            val total = stat.blockSizeLong * stat.blockCountLong / 1024 / 1024
            // Available blocks are those usable by applications, so this can be lower than the raw
            // free space.
            val avail = stat.blockSizeLong * stat.availableBlocksLong / 1024 / 1024
            total to avail
        }.getOrElse { 0L to 0L }
    }

    private fun screenSize(ctx: Context): Pair<Int?, Int?> {
        val wm = ctx.getSystemService(Context.WINDOW_SERVICE) as? WindowManager
            ?: return null to null
        return runCatching {
            // getRealMetrics reports the full display size, including areas taken by system
            // decorations; any exception yields null to null.
            val disp = wm.defaultDisplay
            val dm = DisplayMetrics()
            @Suppress("DEPRECATION")
            disp.getRealMetrics(dm)
            dm.widthPixels to dm.heightPixels
        }.getOrDefault(null to null)
    }

    private fun carrierMccMnc(ctx: Context): String? {
        // `networkOperator` fournit le couple MCC+MNC ; retourne `null`
        // s'il est absent ou trop court.
        val tm = ctx.getSystemService(Context.TELEPHONY_SERVICE) as? TelephonyManager
            ?: return null
        val op = tm.networkOperator ?: return null
        // Shorter than five characters, including the empty string when no network is registered,
        // means no usable MCC plus MNC.
        if (op.length < 5) return null
        // Heuristique : MCC = 3 premiers chars, MNC = le reste.
        // Format strict « MCC-MNC ».
        val mcc = op.substring(0, 3)
        // The MNC keeps two or three digits as given, e.g. "20801" becomes "208-01" and "310260"
        // becomes "310-260".
        val mnc = op.substring(3)
        return "$mcc-$mnc"
    }

    private fun isBatterySaver(ctx: Context): Boolean? {
        // null only when the power service is missing; otherwise the current power-save state.
        val pm = ctx.getSystemService(Context.POWER_SERVICE) as? PowerManager ?: return null
        return pm.isPowerSaveMode
    }

    private fun systemUuid(ctx: Context): String {
        // The ANDROID_ID setting serves as the device identifier; "unknown" replaces a null value.
        return Settings.Secure.getString(
            ctx.contentResolver, Settings.Secure.ANDROID_ID
        ) ?: "unknown"
    }

    /**
     * ISO_INSTANT prints UTC with a trailing Z and shows fractional seconds only when they are
     * non-zero.
     */
    private fun nowRfc3339(): String =
        DateTimeFormatter.ISO_INSTANT.format(Instant.now())

    // ----- Applications user-installed -----

    private fun collectApps(pm: PackageManager): List<AppEntry> {
        val installed: List<ApplicationInfo> = runCatching {
            // If the query throws, getOrElse returns an empty list straight out of collectApps.
            pm.getInstalledApplications(0)
        }.getOrElse { return emptyList() }

        // A bit test on FLAG_SYSTEM keeps only apps without it; updated system apps still carry
        // that flag and are excluded too.
        return installed
            .filter { (it.flags and ApplicationInfo.FLAG_SYSTEM) == 0 }
            .mapNotNull { appEntryOrNull(pm, it) }
    }

    /**
     * GET_PERMISSIONS is required for requestedPermissions to be filled. Any exception in the
     * block, e.g. a package removed mid-scan, turns the whole entry into null. A firstInstallTime
     * of 0 or less becomes null.
     */
    private fun appEntryOrNull(pm: PackageManager, info: ApplicationInfo): AppEntry? {
        return runCatching {
            @Suppress("DEPRECATION")
            val pkg: PackageInfo = pm.getPackageInfo(
                info.packageName,
                PackageManager.GET_PERMISSIONS,
            )
            AppEntry(
                package_name    = info.packageName,
                display_name    = info.loadLabel(pm).toString(),
                version_name    = pkg.versionName,
                version_code    = pkgVersionCode(pkg),
                installer_source = installerSourceFor(pm, info.packageName),
                install_time_ms = pkg.firstInstallTime.takeIf { it > 0 },
                category        = mapAppCategory(info.category),
                permissions     = pkg.requestedPermissions?.toList().orEmpty(),
                sha256          = hashApkOrNull(info.sourceDir),
            )
        }.getOrNull()
    }

    /**
     * Hash SHA-256 du .apk source. Retourne `null` si le chemin est vide
     * ou si le fichier n'existe pas / n'est pas lisible.
     */
    private fun hashApkOrNull(path: String?): String? {
        // A null or blank sourceDir is skipped without opening any file.
        if (path.isNullOrBlank()) return null
        return runCatching {
            val md = MessageDigest.getInstance("SHA-256")
            FileInputStream(path).use { input ->
                val buf = ByteArray(64 * 1024)
                while (true) {
                    val n = input.read(buf)
                    // read returns -1 at end of stream, which ends the loop.
                    if (n <= 0) break
                    md.update(buf, 0, n)
                }
            }
            // Each byte becomes two lowercase hex digits (negative bytes are formatted unsigned),
            // giving a 64-character string.
            md.digest().joinToString("") { "%02x".format(it) }
        }.getOrNull()
    }

    /**
     * From Android P, longVersionCode is read; earlier releases only have the int versionCode,
     * which is widened to Long.
     */
    @Suppress("DEPRECATION")
    private fun pkgVersionCode(pkg: PackageInfo): Long? =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) pkg.longVersionCode
        else pkg.versionCode.toLong()

    private fun installerSourceFor(pm: PackageManager, pkg: String): String? =
        runCatching {
            // From Android R, the install source info is used, and earlier releases use the older
            // call; null when no installer is recorded or the lookup throws.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                pm.getInstallSourceInfo(pkg).installingPackageName
            } else {
                @Suppress("DEPRECATION")
                pm.getInstallerPackageName(pkg)
            }
        }.getOrNull()

    /**
     * Traduit `ApplicationInfo.category` en nom de catégorie ;
     * `null` pour une catégorie non reconnue.
     */
    private fun mapAppCategory(c: Int): String? = when (c) {
        // The output names differ from the platform constants, e.g. CATEGORY_VIDEO maps to
        // "entertainment" and CATEGORY_IMAGE to "photography"; CATEGORY_UNDEFINED and any other
        // value fall through to null.
        ApplicationInfo.CATEGORY_AUDIO -> "music"
        ApplicationInfo.CATEGORY_VIDEO -> "entertainment"
        ApplicationInfo.CATEGORY_IMAGE -> "photography"
        ApplicationInfo.CATEGORY_GAME  -> "games"
        ApplicationInfo.CATEGORY_NEWS  -> "news"
        ApplicationInfo.CATEGORY_MAPS  -> "maps"
        ApplicationInfo.CATEGORY_ACCESSIBILITY -> "accessibility"
        ApplicationInfo.CATEGORY_SOCIAL -> "social"
        ApplicationInfo.CATEGORY_PRODUCTIVITY -> "productivity"
        else -> null
    }
}
