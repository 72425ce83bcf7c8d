package fr.galvavex.edrmobile.work

import android.content.Context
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
import fr.galvavex.edrmobile.core.AndroidInventoryCollector
import fr.galvavex.edrmobile.core.RustCore
import java.util.concurrent.TimeUnit

/**
 * Daily background worker that snapshots installed apps through Rust
 * and matches each app against the local IOC data and the reputation
 * lookup. Scheduled by WorkManager every 24 h while the battery is
 * not low; no network is required.
 *
 * Pre-conditions for useful work :
 *   - GalvavexApp.dataDir is non-empty — otherwise the run is skipped
 *
 * When no IOC match or flagged verdict is found, the run only logs a
 * "clean" summary.
 */
class InventoryWorker(
    appContext: Context,
    params: WorkerParameters,
) : CoroutineWorker(appContext, params) {

    override suspend fun doWork(): Result {
        // Returning success avoids backoff; the next daily period tries again once dataDir is set.
        if (GalvavexApp.dataDir.isEmpty()) {
            Log.w(TAG, "dataDir not initialised yet; skipping")
            return Result.success()
        }
        return try {
            // Reuses the heartbeat agent version so both reports carry the same string.
            val snap = AndroidInventoryCollector.collect(applicationContext, HeartbeatWorker.AGENT_VERSION)
            // The snapshot is written before the scan, so it is persisted even if every lookup
            // below fails.
            val written = RustCore.inventoryWriteSnapshot(GalvavexApp.dataDir, snap)
            Log.i(TAG, "snapshot written: ${snap.apps.size} apps, ${written.bytes_written} bytes")

            // Threat-intel scan: look each app up in the IOC data (by
            // sha256) and in the reputation lookup; log the source,
            // category and first_seen of IOC matches and every verdict
            // outside NON_FLAGGED_VERDICTS.
            var iocMatched = 0
            var repFlagged = 0
            for (app in snap.apps) {
                // Apps without a sha256 skip the IOC check but still go through the reputation
                // lookup.
                val sha = app.sha256
                if (sha != null) {
                    // Per-app failures are caught and logged, so one bad entry cannot abort the
                    // scan or trigger a retry.
                    val ioc = runCatching {
                        RustCore.iocsMatch(
                            GalvavexApp.dataDir,
                            sha,
                            app.package_name,
                            app.installer_source,
                            app.permissions,
                        )
                    }.onFailure {
                        Log.w(TAG, "iocsMatch failed for ${app.package_name}: ${it.message}")
                    }.getOrNull()
                    // A null match covers both "no match" and a failed lookup; only real matches
                    // are counted.
                    if (ioc != null) {
                        iocMatched++
                        Log.w(
                            TAG,
                            "IOC MATCH ${app.package_name} sha256=$sha " +
                                "source=${ioc.source} category=${ioc.category} " +
                                "first_seen=${ioc.first_seen}",
                        )
                    }
                }
                // Runs for every app, independent of the IOC result, so one app can be counted in
                // both totals.
                val rep = runCatching {
                    RustCore.reputationLookup(
                        GalvavexApp.dataDir,
                        app.package_name,
                        app.version_code,
                        app.installer_source,
                        app.permissions,
                    )
                }.onFailure {
                    Log.w(TAG, "reputationLookup failed for ${app.package_name}: ${it.message}")
                }.getOrNull()
                // A null result is never counted. Any verdict outside the set, including an
                // unrecognised one, is flagged.
                if (rep != null && rep.verdict !in NON_FLAGGED_VERDICTS) {
                    repFlagged++
                    Log.w(
                        TAG,
                        "REPUTATION ${app.package_name} v=${app.version_code} " +
                            "verdict=${rep.verdict} score=${rep.risk_score} " +
                            "sources=${rep.sources.joinToString(",")}",
                    )
                }
            }
            // The totals are only logged; flagged apps do not change the worker result.
            if (iocMatched > 0 || repFlagged > 0) {
                Log.w(
                    TAG,
                    "Threat-intel scan over ${snap.apps.size} apps: " +
                        "$iocMatched IOC match(es), $repFlagged reputation-flagged",
                )
            } else {
                Log.i(
                    TAG,
                    "Threat-intel scan over ${snap.apps.size} apps: clean " +
                        "(no IOC, all healthy/acceptable)",
                )
            }
            Result.success()
        } catch (e: Throwable) {
            Log.e(TAG, "inventory snapshot failed", e)
            // Only failures before the per-app loop land here, such as collection or the snapshot
            // write. A retry redoes the whole run, snapshot included.
            Result.retry()
        }
    }

    companion object {
        const val WORK_NAME = "fr.galvavex.edrmobile.inventory"
        const val TAG = "GalvavexInventoryWorker"

        /** Verdicts that aren't worth a SOC alert. */
        private val NON_FLAGGED_VERDICTS = setOf("healthy", "acceptable")

        /** Schedule a periodic 24 h snapshot + lookup. Idempotent. */
        fun schedule(context: Context) {
            // Lookups read local data only, so the run does not wait for connectivity.
            val constraints = Constraints.Builder()
                .setRequiresBatteryNotLow(true)
                .setRequiredNetworkType(NetworkType.NOT_REQUIRED) // local work only
                .build()

            // With a 24 h interval and 4 h flex, each run falls between hour 20 and hour 24 of its
            // period.
            val req = PeriodicWorkRequestBuilder<InventoryWorker>(
                INVENTORY_INTERVAL_HOURS, TimeUnit.HOURS,
                PERIODIC_FLEX_HOURS, TimeUnit.HOURS,
            )
                .setConstraints(constraints)
                .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 30, TimeUnit.SECONDS)
                .build()

            // KEEP keeps any existing schedule, so repeated calls never reset the 24 h timer.
            WorkManager.getInstance(context).enqueueUniquePeriodicWork(
                WORK_NAME,
                ExistingPeriodicWorkPolicy.KEEP,
                req,
            )
        }

        /** 24-hour cadence. */
        private const val INVENTORY_INTERVAL_HOURS = 24L

        /**
         * Flex window — let the system schedule the run anywhere in
         * the last 4 h of the 24 h interval.
         */
        private const val PERIODIC_FLEX_HOURS = 4L
    }
}
