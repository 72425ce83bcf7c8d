package fr.galvavex.edrmobile.work

import android.annotation.SuppressLint
import android.app.admin.DevicePolicyManager
import android.content.Context
import android.os.BatteryManager
import android.os.Build
import android.os.PowerManager
import android.provider.Settings
import android.util.Log
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import fr.galvavex.edrmobile.GalvavexApp
import fr.galvavex.edrmobile.admin.CommandDispatcher
import fr.galvavex.edrmobile.core.AgentConfig
import fr.galvavex.edrmobile.core.AndroidPostureProbes
import fr.galvavex.edrmobile.core.HeartbeatOutcome
import fr.galvavex.edrmobile.core.HeartbeatTickRequest
import fr.galvavex.edrmobile.core.MdmInspector
import fr.galvavex.edrmobile.core.PostureReport
import fr.galvavex.edrmobile.core.RustCore
import java.util.concurrent.TimeUnit

/**
 * WorkManager job that calls [RustCore.heartbeatTick] every 15±5 minutes.
 *
 * Scheduling:
 *   - Network + battery-not-low constraints — ticks wait for a
 *     connected network and are deferred while the battery is low.
 *   - Exponential backoff (initial 30 s) on retry.
 *
 * When no server is configured yet the worker logs a WARN and
 * returns failure.
 */
class HeartbeatWorker(
    appContext: Context,
    params: WorkerParameters,
) : CoroutineWorker(appContext, params) {

    /**
     * Runs on each period; the result only affects this run, because a periodic request stays
     * scheduled after success, failure or retry.
     */
    override suspend fun doWork(): Result {
        // Merged config (server_url + api_key). Null when no server is
        // configured yet.
        val cfg = AgentConfig.loadMerged(applicationContext, GalvavexApp.dataDir)
        // Return failure rather than retry, so a missing config does not start exponential
        // backoff. The next period loads the config again.
        if (cfg == null) {
            Log.w(TAG, "no server URL configured; nothing to heartbeat")
            return Result.failure()
        }

        // Gather the MDM snapshot in-process and pass it to the Rust
        // heartbeat. `reportedProvider = null` when the admin opts out
        // via `report_mdm_provider`; the tier is always reported.
        val mdm = MdmInspector.snapshot(applicationContext)
        val mdmAppConfig = AgentConfig.readMdmConfig(applicationContext)
        // A missing MDM app config, or one without the key, counts as opted in. The provider is
        // withheld only on an explicit false.
        val reportProvider = mdmAppConfig?.report_mdm_provider ?: true
        val reportedProvider: String? = if (reportProvider) mdm.provider else null

        // Assemble the posture report when the admin has opted in via
        // the `send_posture_to_soc` flag. Rust computes the report from
        // the probe values gathered from the OS.
        val posture: PostureReport? = if (cfg.flags.send_posture_to_soc) {
            // Probes may throw; ship null in that case.
            try {
                // Posture is optional. Catching Throwable here keeps a probe or Rust error from
                // costing the whole heartbeat.
                val probes = AndroidPostureProbes.collect(applicationContext)
                RustCore.evaluatePosture(probes)
            } catch (e: Throwable) {
                null
            }
        } else null

        // Argument order must match the HeartbeatTickRequest constructor; most fields are
        // positional and several are nullable, so a swap may still compile.
        val req = HeartbeatTickRequest(
            cfg.server_url,
            cfg.api_key,
            GalvavexApp.dataDir,
            AGENT_VERSION,
            "android",
            systemUuid(applicationContext),
            Build.MODEL,
            batteryLevel(applicationContext),
            thermalState(applicationContext),
            isMdmManaged(applicationContext),
            reportedProvider,
            mdm.tier,
            null,
            posture,
            // Audit-log shipping gated by the config flag.
            cfg.flags.send_audit_log_to_soc,
            // Software-inventory consent bit; the collection itself
            // happens in InventoryWorker.
            cfg.flags.send_inventory_to_soc,
            // Server-provisioned pubkeys, passed to Rust for signed
            // command verification.
            cfg.pubkeys,
        )

        // Any throw from the tick, feed enqueueing or command dispatch lands in the catch below
        // and becomes a retry.
        return try {
            val outcome: HeartbeatOutcome = RustCore.heartbeatTick(req)
            if (!outcome.success) {
                Log.w(TAG, "heartbeat failed: ${outcome.error}")
                // Returns from doWork directly, skipping feeds and commands. Retry uses the 30 s
                // exponential backoff set in schedule, giving about 30 s, 60 s, 120 s between
                // attempts.
                return Result.retry()
            }
            Log.i(
                TAG,
                "heartbeat ok: caps_changed=${outcome.capability_set_changed} " +
                    "feed_update=${outcome.blocklist_update_needed} " +
                    "commands=${outcome.commands_to_dispatch.size}",
            )
            // Handle feed announcements by enqueuing the matching fetch
            // worker. Unknown feed_type strings are logged and skipped.
            for (feed in outcome.feeds_to_pull) {
                Log.i(TAG, "feed ${feed.feed_type} v${feed.version} available — enqueuing")
                // Matching is exact and case-sensitive. A new feed type needs its own branch here,
                // or it is only logged.
                when (feed.feed_type) {
                    "blocklist" -> BlocklistFetchWorker.enqueue(
                        applicationContext, feed.url, feed.version,
                    )
                    "app_reputation" -> ReputationFetchWorker.enqueue(
                        applicationContext, feed.url, feed.version,
                    )
                    "ip_blocklist" -> IpBlocklistFetchWorker.enqueue(
                        applicationContext, feed.url, feed.version,
                    )
                    "ioc_hashes" -> IocFetchWorker.enqueue(
                        applicationContext, feed.url, feed.version,
                    )
                    "cve" -> CveFetchWorker.enqueue(
                        applicationContext, feed.url, feed.version,
                    )
                    else -> Log.i(
                        TAG,
                        "unknown feed_type '${feed.feed_type}' — skipping",
                    )
                }
            }
            // Hand the returned signed commands to the dispatcher and
            // log each outcome.
            if (outcome.commands_to_dispatch.isNotEmpty()) {
                Log.i(TAG, "dispatching ${outcome.commands_to_dispatch.size} signed command(s)")
                // Commands are only dispatched after a successful tick.
                val dispatcher = CommandDispatcher(applicationContext)
                val outcomes = dispatcher.dispatchAll(outcome.commands_to_dispatch)
                for (o in outcomes) {
                    // Dispatch outcomes are only logged; a failed command does not change the
                    // worker result.
                    Log.i(TAG, "  → ${o.commandId}: ${o::class.simpleName}: ${o.message}")
                }
            }
            // Success is returned even when dispatched commands report errors.
            Result.success()
        } catch (e: Throwable) {
            Log.e(TAG, "heartbeat threw", e)
            Result.retry()
        }
    }

    companion object {
        const val WORK_NAME = "fr.galvavex.edrmobile.heartbeat"
        const val TAG = "GalvavexHeartbeatWorker"
        const val AGENT_VERSION = "0.1.0"

        fun schedule(context: Context) {
            val constraints = Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .setRequiresBatteryNotLow(true)
                .build()

            // Fifteen minutes is WorkManager's minimum periodic interval. The 5-minute flex lets
            // each run land anywhere in the last 5 minutes of its period.
            val req = PeriodicWorkRequestBuilder<HeartbeatWorker>(
                15, // minutes
                TimeUnit.MINUTES,
                5,
                TimeUnit.MINUTES,
            )
                .setConstraints(constraints)
                .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 30, TimeUnit.SECONDS)
                .build()

            // KEEP leaves an already-enqueued heartbeat untouched, so calling this on every start
            // is harmless. Changed constraints or intervals only apply once the existing work is
            // cancelled.
            WorkManager.getInstance(context).enqueueUniquePeriodicWork(
                WORK_NAME,
                ExistingPeriodicWorkPolicy.KEEP,
                req,
            )
        }
    }
}

/** Best-effort battery percentage 0..100, null if unavailable. */
private fun batteryLevel(ctx: Context): Int? {
    val bm = ctx.getSystemService(Context.BATTERY_SERVICE) as? BatteryManager
        ?: return null
    // The property can come back outside 0..100 when the device does not support it.
    val level = bm.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY)
    // Values outside 0..100 are reported as null, not as a bogus percentage.
    return if (level in 0..100) level else null
}

/** Maps PowerManager.currentThermalStatus (Q+) to the "nominal"/"fair"/... strings. */
private fun thermalState(ctx: Context): String? {
    // currentThermalStatus needs API 29, so older devices report null.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) return null
    val pm = ctx.getSystemService(Context.POWER_SERVICE) as? PowerManager ?: return null
    return when (pm.currentThermalStatus) {
        // NONE and LIGHT both map to "nominal"; no status maps to a "light" string.
        PowerManager.THERMAL_STATUS_NONE,
        PowerManager.THERMAL_STATUS_LIGHT -> "nominal"
        PowerManager.THERMAL_STATUS_MODERATE -> "fair"
        PowerManager.THERMAL_STATUS_SEVERE -> "serious"
        PowerManager.THERMAL_STATUS_CRITICAL -> "critical"
        PowerManager.THERMAL_STATUS_EMERGENCY,
        PowerManager.THERMAL_STATUS_SHUTDOWN -> "emergency"
        else -> null
    }
}

/** True when a Device Admin is registered — a proxy for "managed device". */
private fun isMdmManaged(ctx: Context): Boolean {
    val dpm = ctx.getSystemService(Context.DEVICE_POLICY_SERVICE)
        as? DevicePolicyManager ?: return false
    // activeAdmins is null when no admin is active; null and empty both mean false.
    return !dpm.activeAdmins.isNullOrEmpty()
}

/** Android device id (Settings.Secure.ANDROID_ID), "unknown" if unavailable. */
@SuppressLint("HardwareIds")
private fun systemUuid(ctx: Context): String =
    Settings.Secure.getString(ctx.contentResolver, Settings.Secure.ANDROID_ID) ?: "unknown"
