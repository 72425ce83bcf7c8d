/*
 * Gathers a one-shot Android security snapshot and packs it into a PostureProbes value. collect
 * reads each signal in turn: file-existence checks against fixed path lists for root tooling,
 * Build fields, the debugger flag, system services for encryption and keyguard state, the
 * AndroidCAStore keystore for user-installed CAs, and the security patch string. Several probes
 * return null when a signal cannot be read, so callers can tell unknown from false. Nothing is
 * cached between calls, so every call re-reads the filesystem and re-opens the keystore.
 */
package fr.galvavex.edrmobile.core

import android.app.KeyguardManager
import android.app.admin.DevicePolicyManager
import android.content.Context
import android.os.Build
import android.os.Debug
import java.io.File
import java.security.KeyStore
import java.security.KeyStoreException
import java.security.cert.X509Certificate
import java.text.SimpleDateFormat
import java.util.Collections
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.TimeUnit

/**
 * Android implementation of the posture probes (root / debug signals,
 * encryption, lock, user CAs, OS patch age).
 */
object AndroidPostureProbes {

    /**
     * Can propagate KeyStoreException from the CA name lookup. The patch, encryption, lock and
     * CA-count probes turn their own failures into null instead.
     */
    @Throws(KeyStoreException::class)
    fun collect(context: Context): PostureProbes {
        // Root detection: presence of common `su` binaries.
        val rootDetected = anyExists(SU_BINARY_PATHS)
        val superuserInstalled = anyExists(SUPERUSER_APK_PATHS)
        val magiskPresent = anyExists(MAGISK_PATHS)
        val busyboxPresent = anyExists(BUSYBOX_PATHS)

        // Build identity hints.
        val buildFingerprint = Build.FINGERPRINT
        val hardware = Build.HARDWARE

        val debuggerAttached = Debug.isDebuggerConnected()
        val storageEncrypted = isDiskEncrypted(context)
        val screenLockPasscode = isScreenLockEnabled(context)

        val userCaCount = countUserCAs()
        // Only names matching a suspect token survive, so an empty list can mean either no user
        // CAs or no suspicious ones.
        val suspectCaNames = userCaNames().filter { isSuspectCAName(it) }

        val osVersion = Build.VERSION.RELEASE
        val daysSincePatch = daysSincePatch()

        // Hook / injection probes are left at their defaults.
        return PostureProbes(
            platform = "android",
            has_su_binary = rootDetected,
            has_superuser_apk = superuserInstalled,
            has_magisk_db = magiskPresent,
            has_busybox = busyboxPresent,
            debugger_attached = debuggerAttached,
            build_fingerprint = buildFingerprint,
            hardware = hardware,
            disk_encrypted = storageEncrypted,
            screen_lock_enabled = screenLockPasscode,
            user_root_ca_count = userCaCount,
            suspect_root_ca_names = suspectCaNames,
            os_version = osVersion,
            days_since_patch = daysSincePatch,
        )
    }

    private val SU_BINARY_PATHS = listOf(
        "/system/xbin/su",
        "/system/bin/su",
        "/sbin/su",
        "/system/sd/xbin/su",
        "/system/bin/failsafe/su",
        "/data/local/su",
        "/data/local/bin/su",
        "/data/local/xbin/su",
    )
    private val SUPERUSER_APK_PATHS = listOf(
        "/system/app/Superuser.apk",
        "/system/app/SuperSU.apk",
    )
    private val MAGISK_PATHS = listOf(
        "/data/adb/magisk",
        "/sbin/magisk",
        "/sbin/.magisk",
        "/cache/.magisk",
    )
    private val BUSYBOX_PATHS = listOf(
        "/system/xbin/busybox",
        "/system/bin/busybox",
        "/sbin/busybox",
    )

    /**
     * Stops at the first path that exists; an empty list gives false.
     */
    private fun anyExists(paths: List<String>): Boolean = paths.any { File(it).exists() }

    private fun isDiskEncrypted(context: Context): Boolean? {
        val dpm = context.getSystemService(Context.DEVICE_POLICY_SERVICE)
            as? DevicePolicyManager ?: return null
        // Maps the policy status to a tri-state: ACTIVATING counts as not yet encrypted, while any
        // other unlisted code, such as unsupported, gives null.
        return when (dpm.storageEncryptionStatus) {
            DevicePolicyManager.ENCRYPTION_STATUS_ACTIVE,
            DevicePolicyManager.ENCRYPTION_STATUS_ACTIVE_DEFAULT_KEY,
            DevicePolicyManager.ENCRYPTION_STATUS_ACTIVE_PER_USER -> true
            DevicePolicyManager.ENCRYPTION_STATUS_INACTIVE,
            DevicePolicyManager.ENCRYPTION_STATUS_ACTIVATING -> false
            else -> null
        }
    }

    private fun isScreenLockEnabled(context: Context): Boolean? {
        val km = context.getSystemService(Context.KEYGUARD_SERVICE) as? KeyguardManager
            ?: return null
        // Reports whether the keyguard is secured, not merely whether a keyguard is shown.
        return km.isKeyguardSecure
    }

    private fun countUserCAs(): Int? {
        // Null, meaning the store could not be opened or listed, stays distinct from a count of
        // zero.
        return userCaAliases()?.size
    }

    @Throws(KeyStoreException::class)
    private fun userCaNames(): List<String> {
        val ks = openCAStore() ?: return emptyList()
        // The store is opened a second time here. A failed alias listing falls back to empty, so
        // the name list is never null.
        val aliases = userCaAliases() ?: emptyList()
        // Aliases whose entry is missing or is not X.509 are dropped, so the result can be shorter
        // than the alias list.
        return aliases.mapNotNull { alias ->
            val cert = ks.getCertificate(alias)
            (cert as? X509Certificate)?.subjectX500Principal?.name
        }
    }

    private fun userCaAliases(): List<String>? {
        val ks = openCAStore() ?: return null
        return try {
            // Keeps only aliases with the user: prefix, which AndroidCAStore uses for user-added
            // certificates.
            Collections.list(ks.aliases()).filter { it.startsWith("user:") }
        } catch (_: Throwable) {
            null
        }
    }

    private fun openCAStore(): KeyStore? = try {
        // load(null) must run before any query; this store takes no input stream or password.
        KeyStore.getInstance("AndroidCAStore").apply { load(null) }
    } catch (_: Throwable) {
        null
    }

    private val SUSPECT_CA_TOKENS = listOf(
        "charles proxy", "burp suite", "burp ca", "mitmproxy",
        "fiddler", "cellebrite", "zscaler",
    )

    /**
     * Matches the lowercased subject DN as a substring, so a token appearing in any attribute
     * counts.
     */
    private fun isSuspectCAName(name: String): Boolean {
        val lower = name.lowercase()
        return SUSPECT_CA_TOKENS.any { lower.contains(it) }
    }

    private fun daysSincePatch(): Int? {
        val raw = Build.VERSION.SECURITY_PATCH ?: return null
        val released = runCatching {
            // Locale.ROOT and UTC keep parsing independent of device settings, and non-lenient
            // parsing rejects out-of-range fields instead of rolling them over.
            val fmt = SimpleDateFormat("yyyy-MM-dd", Locale.ROOT).apply {
                timeZone = TimeZone.getTimeZone("UTC")
                isLenient = false
            }
            fmt.parse(raw)
        }.getOrNull() ?: return null
        // A patch date later than the clock yields 0, not a negative age. Example: 36 hours after
        // midnight UTC of the patch day, diffMs is 129,600,000 and toDays truncates it to 1.
        val diffMs = (Date().time - released.time).coerceAtLeast(0)
        return TimeUnit.MILLISECONDS.toDays(diffMs).toInt()
    }
}
