/*
 * Downloads an indicator-of-compromise feed over HTTP in a one-shot background job. It checks that
 * the feed's embedded version matches the requested one, hands the body to the native core for
 * signature checking and applying, then acknowledges the applied version through the core's
 * heartbeat call. The companion's enqueue packs the feed URL and version into input data, requires
 * a connected network, and names the work after the version. doWork reads those inputs back and
 * turns each failing step into retry, failure or success.
 */
package fr.galvavex.edrmobile.work

import android.content.Context
import android.util.Log
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.Data
import androidx.work.ExistingWorkPolicy
import androidx.work.ListenableWorker.Result
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import fr.galvavex.edrmobile.GalvavexApp
import fr.galvavex.edrmobile.core.RustCore
import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.TimeUnit
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

/**
 * Downloads + applies a signed IOC feed for the `ioc_hashes` feed type.
 *
 * Each invocation is independent (one-shot); it is enqueued on demand
 * rather than scheduled periodically.
 *
 * The actual signature check + parsing + apply lives in
 * [RustCore.iocsApplySigned].
 */
class IocFetchWorker(
    appContext: Context,
    params: WorkerParameters,
) : CoroutineWorker(appContext, params) {

    override suspend fun doWork(): Result {
        // A missing URL fails without retry, because a retry would read the same input data again.
        val feedUrl = inputData.getString(KEY_FEED_URL) ?: return Result.failure()
        // getLong returns 0 when the key is absent, so the check below rejects a missing version
        // as well as a zero or negative one.
        val expectedVersion = inputData.getLong(KEY_FEED_VERSION, 0L)
        if (expectedVersion <= 0L) return Result.failure()

        Log.i(TAG, "fetching IOC feed v$expectedVersion from $feedUrl")
        val body = try {
            // Any throwable from the download, including its HTTP status and size checks, leads to
            // a retry.
            downloadFeed(feedUrl)
        } catch (e: Throwable) {
            Log.w(TAG, "feed download failed: ${e.message}")
            return Result.retry()
        }

        // The feed payload carries its own version field. Ignore any
        // version other than the expected one.
        val peek = try {
            json.decodeFromString(VersionOnly.serializer(), body)
        } catch (e: Throwable) {
            Log.w(TAG, "feed version parse failed: ${e.message}")
            // runAttemptCount starts at 0, so an unparseable body is retried on attempts 0 and 1
            // and fails on attempt 2.
            return if (runAttemptCount < 2) Result.retry() else Result.failure()
        }
        // A mismatch returns success, so WorkManager does not keep retrying a download that would
        // return the same other version.
        if (peek.version != expectedVersion) {
            Log.w(TAG,
                "IOC feed version mismatch (got ${peek.version}, expected $expectedVersion); " +
                    "ignoring — heartbeat will re-request")
            return Result.success()
        }

        val applied = try {
            // The full body string goes to the core, and the returned version, loaded count and
            // trust are what the next log line reports.
            RustCore.iocsApplySigned(
                feedJson = body,
                pubkeys = GalvavexApp.feedPubkeys(applicationContext),
                trust = TRUST_POLICY,
                dataDir = GalvavexApp.dataDir,
            )
        } catch (e: Throwable) {
            Log.e(TAG, "iocsApplySigned failed", e)
            return Result.retry()
        }
        Log.i(TAG, "IOC feed v${applied.version} applied: ${applied.loaded} entries " +
            "(trust=${applied.trust})")

        // Acknowledge the applied feed version right away.
        try {
            // The ack sends the version reported by the core, not expectedVersion. If the ack
            // throws, the retry downloads and applies the feed again before acking.
            RustCore.heartbeatAckFeedPullTyped(
                dataDir = GalvavexApp.dataDir,
                feedType     = FEED_TYPE,
                version = applied.version,
            )
        } catch (e: Throwable) {
            Log.w(TAG, "ack failed: ${e.message}")
            return Result.retry()
        }

        return Result.success()
    }

    private fun downloadFeed(url: String): String {
        // disconnect runs in the finally block, also when a status or size check throws.
        val conn = URL(url).openConnection() as HttpURLConnection
        try {
            conn.connectTimeout = CONNECT_TIMEOUT_MS
            conn.readTimeout = READ_TIMEOUT_MS
            conn.setRequestProperty("Accept", "application/json")
            conn.setRequestProperty("User-Agent", "GalvaVex-EDR-Mobile/0.1.0 (android; ioc)")
            conn.doInput = true
            conn.connect()
            val code = conn.responseCode
            if (code !in 200..299) {
                throw java.io.IOException("HTTP $code")
            }
            // contentLengthLong is -1 when the header is absent, so this check only catches a
            // declared oversized body. The check after reading covers the remaining case.
            val len = conn.contentLengthLong
            if (len > FEED_MAX_BYTES) {
                throw java.io.IOException("feed too large: $len bytes")
            }
            return BufferedReader(InputStreamReader(conn.inputStream, Charsets.UTF_8)).use { it.readText() }
                .also {
                    // This compares the decoded character count with the cap only after the whole
                    // body is already in memory.
                    if (it.length > FEED_MAX_BYTES) {
                        throw java.io.IOException("feed too large: ${it.length} bytes (no Content-Length)")
                    }
                }
        } finally {
            conn.disconnect()
        }
    }

    /**
     * Only the version field is read here. Because the shared json ignores unknown keys, all other
     * feed fields are skipped.
     */
    @Serializable
    private data class VersionOnly(val version: Long)

    companion object {
        const val TAG = "GalvavexIocWorker"
        const val FEED_TYPE = "ioc_hashes"
        private const val KEY_FEED_URL = "feed_url"
        private const val KEY_FEED_VERSION = "feed_version"
        private const val CONNECT_TIMEOUT_MS = 10_000
        private const val READ_TIMEOUT_MS = 30_000
        // Hard cap on the pulled feed body so an oversized server
        // response is rejected.
        private const val FEED_MAX_BYTES: Long = 16L * 1024L * 1024L
        // Trust policy passed to the core when applying the feed.
        private const val TRUST_POLICY = "permissive"

        private val json: Json = Json { ignoreUnknownKeys = true; coerceInputValues = true }

        /**
         * Enqueue a one-time fetch. Work is de-duplicated by `version`
         * so repeated requests for the same version do not stack.
         */
        fun enqueue(context: Context, feedUrl: String, version: Long) {
            // Without a connected network, WorkManager holds the job rather than running a
            // download that would fail.
            val constraints = Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build()
            // Exponential backoff from 30 seconds spaces the retries at roughly 30, 60 and 120
            // seconds.
            val req = OneTimeWorkRequest.Builder(IocFetchWorker::class.java)
                .setConstraints(constraints)
                .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 30, TimeUnit.SECONDS)
                .setInputData(
                    Data.Builder()
                        .putString(KEY_FEED_URL, feedUrl)
                        .putLong(KEY_FEED_VERSION, version)
                        .build()
                )
                .build()
            // Unique-by-version so a retry of the SAME version collapses
            // but a NEW version starts fresh.
            WorkManager.getInstance(context).enqueueUniqueWork(
                WORK_NAME_PREFIX + version,
                ExistingWorkPolicy.KEEP,
                req,
            )
        }

        /**
         * Version 5, for example, gets the work name of this prefix followed by "5".
         */
        const val WORK_NAME_PREFIX = "fr.galvavex.edrmobile.ioc-fetch."
    }
}
