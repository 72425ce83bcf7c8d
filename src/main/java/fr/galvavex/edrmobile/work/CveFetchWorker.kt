package fr.galvavex.edrmobile.work

import android.content.Context
import android.os.Build
import android.util.Log
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.Data
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import fr.galvavex.edrmobile.GalvavexApp
import fr.galvavex.edrmobile.core.RustCore
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.TimeUnit
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

/**
 * Background CVE-feed fetcher.
 *
 * 1. Reads the `{ feed_url, feed_version }` pair from the input data.
 * 2. HTTP GET the URL with a 10 s connect / 30 s read timeout and a 16 MB cap.
 * 3. Hand the body (string) + trust roots + trust policy to
 *    [RustCore.cveApplySigned].
 * 4. Send the typed `cve` ack via [RustCore.heartbeatAckFeedPullTyped].
 *
 * Trust roots come from [GalvavexApp.feedPubkeys].
 *
 * Download, apply and ack failures → `Result.retry()`.
 */
class CveFetchWorker(
    appContext: Context,
    params: WorkerParameters,
) : CoroutineWorker(appContext, params) {
    override suspend fun doWork(): Result {
        // A missing URL fails permanently because retrying the same input cannot succeed.
        val feedUrl = inputData.getString(KEY_FEED_URL) ?: return Result.failure()
        // An absent version reads as 0 and is rejected below along with negatives.
        val expectedVersion = inputData.getLong(KEY_FEED_VERSION, 0L)
        if (expectedVersion <= 0) return Result.failure()

        Log.i(TAG, "fetching CVE feed v$expectedVersion from $feedUrl")

        // Step 1 — download the signed feed envelope. Network failure
        // schedules a retry with WorkManager's exponential backoff.
        val payload =
            runCatching { downloadFeed(feedUrl) }
                .onFailure { Log.w(TAG, "download failed: ${it.message}") }
                .getOrElse { return Result.retry() }

        // Step 2 — version mismatch defense: skip a feed whose version
        // differs from the one this job was enqueued for.
        val peek =
            runCatching { jsonCodec.decodeFromString<VersionOnly>(payload) }
                .getOrElse {
                    // runAttemptCount starts at 0, so an unparseable body is retried on the first
                    // two runs and fails permanently on the third.
                    return if (runAttemptCount < 2) Result.retry() else Result.failure()
                }
        if (peek.version != expectedVersion) {
            Log.w(TAG, "version mismatch (got ${peek.version}); ignoring")
            // Success ends the job without applying or acking, so WorkManager does not retry a
            // feed for another version.
            return Result.success()
        }

        // Step 3 — hand off to the JNI signed-apply path.
        val applied =
            runCatching {
                // Any exception from the signed apply, including a rejected signature, is retried
                // with backoff.
                RustCore.cveApplySigned(
                    feedJson = payload,
                    pubkeys = GalvavexApp.feedPubkeys(applicationContext),
                    trust = TRUST_POLICY,
                    dataDir = GalvavexApp.dataDir,
                )
            }.onFailure { Log.e(TAG, "cveApplySigned failed", it) }
                .getOrElse { return Result.retry() }

        Log.i(TAG, "CVE feed v${applied.version} applied: ${applied.loaded} entries")

        // Look up the device's own Android release against the
        // freshly applied feed and log any exposure.
        runCatching {
            val osVersion = Build.VERSION.RELEASE ?: "unknown"
            val report =
                RustCore.cveLookup(
                    dataDir = GalvavexApp.dataDir,
                    platform = "android",
                    osVersion = osVersion,
                )
            if (report.matched) {
                val top = report.cves.firstOrNull()
                Log.w(
                    TAG,
                    "CVE EXPOSURE: ${report.count} CVEs affect android $osVersion " +
                        "(top=${top?.cve_id})",
                )
            } else {
                Log.i(TAG, "CVE scan: no hits for android $osVersion")
            }
        }.onFailure { Log.w(TAG, "post-apply self-lookup failed: ${it.message}") }

        // Step 4 — typed pull ack. If it fails, schedule a retry.
        val ackResult =
            runCatching {
                RustCore.heartbeatAckFeedPullTyped(
                    dataDir = GalvavexApp.dataDir,
                    feedType = FEED_TYPE,
                    version = applied.version,
                )
            }.onFailure { Log.w(TAG, "ack failed: ${it.message}") }
        // A failed ack retries the whole job, so the next run downloads and applies the same
        // version again before acking.
        if (ackResult.isFailure) return Result.retry()

        return Result.success()
    }

    private fun downloadFeed(url: String): String {
        val conn = URL(url).openConnection() as HttpURLConnection
        try {
            conn.connectTimeout = CONNECT_TIMEOUT_MS
            conn.readTimeout = READ_TIMEOUT_MS
            conn.setRequestProperty("Accept", "application/json")
            conn.setRequestProperty("User-Agent", "GalvaVex-EDR-Mobile/0.1.0 (android; cve)")
            conn.connect()
            val status = conn.responseCode
            if (status !in 200..299) throw IOException("HTTP $status")
            // Content-Length first; the body length is checked again after
            // reading. Both guard the 16 MB budget.
            val len = conn.contentLengthLong
            // contentLengthLong is -1 when the server sends no length; that passes here and only
            // the post-read check then applies.
            if (len > FEED_MAX_BYTES) throw IOException("feed too large: $len bytes")
            val body = conn.inputStream.bufferedReader().use { it.readText() }
            // The body is read into memory before this check runs.
            if (body.length > FEED_MAX_BYTES) throw IOException("feed too large: ${body.length} bytes")
            return body
        } finally {
            // Runs on every exit, including the HTTP-status and size exceptions, which doWork
            // turns into a retry.
            conn.disconnect()
        }
    }

    @Serializable
    private data class VersionOnly(
        val version: Long,
    )

    companion object {
        const val TAG = "GalvavexCveWorker"
        const val FEED_TYPE = "cve"
        /**
         * The version is appended to this prefix, so each feed version gets its own unique work
         * name.
         */
        const val WORK_NAME_PREFIX = "fr.galvavex.edrmobile.cve-fetch."

        private const val KEY_FEED_URL = "feed_url"
        private const val KEY_FEED_VERSION = "feed_version"

        private const val CONNECT_TIMEOUT_MS = 10_000
        private const val READ_TIMEOUT_MS = 30_000
        /**
         * 16 × 1024 × 1024 = 16,777,216.
         */
        private const val FEED_MAX_BYTES = 16L * 1024 * 1024

        // Trust policy passed to the signed-apply call.
        private const val TRUST_POLICY = "permissive"

        private val jsonCodec =
            Json {
                // Lets VersionOnly parse the full envelope while reading only its version field.
                ignoreUnknownKeys = true
                coerceInputValues = true
            }

        /**
         * Enqueue a one-shot worker to apply the given feed version.
         * `ExistingWorkPolicy.KEEP` makes it idempotent on `version` — a
         * duplicate request for the same version collapses to the existing
         * worker.
         */
        fun enqueue(
            context: Context,
            feedUrl: String,
            version: Long,
        ) {
            val constraints =
                Constraints.Builder()
                    .setRequiredNetworkType(NetworkType.CONNECTED)
                    .build()
            // Backoff doubles from 30 s: about 30 s, 60 s, 120 s between retries.
            val job =
                OneTimeWorkRequest.Builder(CveFetchWorker::class.java)
                    .setConstraints(constraints)
                    .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 30, TimeUnit.SECONDS)
                    .setInputData(
                        Data.Builder()
                            .putString(KEY_FEED_URL, feedUrl)
                            .putLong(KEY_FEED_VERSION, version)
                            .build(),
                    )
                    .build()
            // The per-version suffix is what gives us idempotency at the
            // WorkManager layer.
            WorkManager.getInstance(context)
                .enqueueUniqueWork(
                    "$WORK_NAME_PREFIX$version",
                    ExistingWorkPolicy.KEEP,
                    job,
                )
        }
    }
}
