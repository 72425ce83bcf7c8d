package fr.galvavex.edrmobile.work

import android.content.Context
import android.util.Log
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.Data
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import fr.galvavex.edrmobile.GalvavexApp
import fr.galvavex.edrmobile.core.RustCore
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.TimeUnit
import kotlinx.serialization.Serializable
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json

/**
 * Fetches a reputation list from the feed URL the server announced in
 * the heartbeat response.
 *
 * Lifecycle :
 *  1. `HeartbeatWorker` calls [enqueue] with the URL + version.
 *  2. WorkManager dispatches *this* worker. It :
 *     - HTTP-GETs the URL with conservative timeout + size cap.
 *     - Parses the body to read the version cursor.
 *     - Calls `RustCore.reputationApplySigned(payloadJson,
 *         pinnedHexes, policy, dataDir)` — signature verify +
 *       apply happen Rust-side.
 *     - On success → acks the applied version through
 *       `RustCore.heartbeatAckFeedPullTyped`.
 *
 * Failure model :
 *  - Download error (network or HTTP non-2xx) → `Result.retry()`.
 *  - Decode failure → `Result.retry()` for the first 2 attempts,
 *    then `Result.failure()`.
 *  - Version mismatch → `Result.success()` without applying.
 *  - Apply or ack failure → `Result.retry()` + log.
 */
class ReputationFetchWorker(
    appContext: Context,
    params: WorkerParameters,
) : CoroutineWorker(appContext, params) {

    override suspend fun doWork(): Result {
        val feedUrl = inputData.getString(KEY_FEED_URL) ?: return Result.failure()
        val expectedVersion = inputData.getLong(KEY_FEED_VERSION, 0L)
        // A missing version reads as 0 through the default, so absent input and non-positive
        // versions both end the work without retrying.
        if (expectedVersion <= 0L) return Result.failure()

        Log.i(TAG, "fetching reputation feed v$expectedVersion from $feedUrl")

        val body = try {
            downloadFeed(feedUrl)
        } catch (t: Throwable) {
            // Any throwable from downloadFeed becomes a retry, including the HTTP status and size
            // errors thrown below.
            Log.w(TAG, "download failed: ${t.message}")
            return Result.retry()
        }

        // Read the `version` from the JSON body to check it against
        // the version the heartbeat announced.
        val version = try {
            jsonCodec.decodeFromString<VersionOnly>(body).version
        } catch (t: Throwable) {
            // runAttemptCount starts at 0, so attempts 0 and 1 retry and the third attempt (count
            // 2) fails for good.
            return if (runAttemptCount < 2) Result.retry() else Result.failure()
        }
        if (version != expectedVersion) {
            // Body carries a different version — log and skip applying it.
            Log.w(TAG, "version mismatch (got $version); ignoring")
            // Success stops WorkManager from retrying this version, so a body that keeps carrying
            // a different version is never applied under this request.
            return Result.success()   // not an error, just a no-op
        }

        val applied = try {
            RustCore.reputationApplySigned(
                feedJson = body,
                pubkeys = GalvavexApp.feedPubkeys(applicationContext),
                trust = TRUST_POLICY,
                dataDir = GalvavexApp.dataDir,
            )
        } catch (t: Throwable) {
            Log.e(TAG, "reputationApplySigned failed", t)
            return Result.retry()
        }

        Log.i(TAG, "reputation feed v${applied.version} applied: ${applied.loaded} entries")

        // Ack on the server so it clears the backlog.
        try {
            RustCore.heartbeatAckFeedPullTyped(GalvavexApp.dataDir, FEED_TYPE, applied.version)
        } catch (t: Throwable) {
            Log.w(TAG, "ack failed: ${t.message}")
            // A retry reruns the whole chain, so the feed is downloaded and applied again before
            // the ack is repeated.
            return Result.retry()
        }
        return Result.success()
    }

    private fun downloadFeed(url: String): String {
        val conn = URL(url).openConnection() as HttpURLConnection
        try {
            conn.connectTimeout = CONNECT_TIMEOUT_MS
            conn.readTimeout = READ_TIMEOUT_MS
            conn.setRequestProperty("Accept", "application/json")
            conn.setRequestProperty("User-Agent", "GalvaVex-EDR-Mobile/0.1.0 (android; reputation)")
            conn.connect()
            val code = conn.responseCode
            if (code !in 200..299) throw IOException("HTTP $code")
            // contentLengthLong is -1 when the server sends no length, which passes this check and
            // leaves the post-read check to enforce the cap.
            val len = conn.contentLengthLong
            if (len > FEED_MAX_BYTES) {
                throw IOException("feed too large: $len bytes")
            }
            // The full body is read into memory before the second size check runs.
            val text = conn.inputStream.bufferedReader().use { it.readText() }
            if (text.length > FEED_MAX_BYTES) {
                throw IOException("feed too large: ${text.length} bytes")
            }
            return text
        } finally {
            // Runs on every path, including the IOExceptions above.
            conn.disconnect()
        }
    }

    @Serializable
    private data class VersionOnly(val version: Long)

    companion object {
        const val TAG = "GalvavexReputationWorker"
        const val FEED_TYPE = "app_reputation"
        const val WORK_NAME_PREFIX = "fr.galvavex.edrmobile.reputation-fetch."

        private const val KEY_FEED_URL = "feed_url"
        private const val KEY_FEED_VERSION = "feed_version"

        private const val CONNECT_TIMEOUT_MS = 10_000
        private const val READ_TIMEOUT_MS = 30_000
        private const val FEED_MAX_BYTES = 16L * 1024 * 1024 // 16 MiB

        private const val TRUST_POLICY = "permissive"

        /**
         * ignoreUnknownKeys lets VersionOnly decode just `version` from the complete feed
         * document.
         */
        private val jsonCodec = Json { ignoreUnknownKeys = true; coerceInputValues = true }

        /**
         * Enqueue the fetch+verify+apply chain. The work name
         * embeds the version so two heartbeats with the same version
         * dedupe — `KEEP` policy ignores the second enqueue.
         */
        fun enqueue(context: Context, feedUrl: String, version: Long) {
            val constraints = Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build()

            // With 30 s exponential backoff, retries wait about 30 s, 60 s, 120 s and so on.
            val request = OneTimeWorkRequestBuilder<ReputationFetchWorker>()
                .setConstraints(constraints)
                .setBackoffCriteria(
                    BackoffPolicy.EXPONENTIAL,
                    30L,
                    TimeUnit.SECONDS,
                )
                .setInputData(
                    Data.Builder()
                        .putString(KEY_FEED_URL, feedUrl)
                        .putLong(KEY_FEED_VERSION, version)
                        .build(),
                )
                .build()

            // The name is per version, so a different version gets its own chain rather than
            // replacing one already queued.
            WorkManager.getInstance(context).enqueueUniqueWork(
                "$WORK_NAME_PREFIX$version",
                ExistingWorkPolicy.KEEP,
                request,
            )
        }
    }
}
