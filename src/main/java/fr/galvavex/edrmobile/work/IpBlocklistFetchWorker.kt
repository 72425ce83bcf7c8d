/*
 * Downloads a JSON IP-blocklist feed over HTTP for a version passed in the work input, reads only
 * its version field to check it matches, then hands the raw text to RustCore to apply. It then
 * acknowledges the applied version through the heartbeat feed-pull ack. The companion's enqueue
 * builds the one-shot request, which carries the URL and version as input data and is deduplicated
 * by a per-version unique name. At run time, doWork calls downloadFeed, decodes VersionOnly with
 * the shared jsonCodec, applies the feed, then acks, and each step decides between retry, failure
 * and success.
 */
package fr.galvavex.edrmobile.work

import android.content.Context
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
 * One-shot [CoroutineWorker] that downloads a signed IP blocklist feed and applies it
 * via the bridged Rust core (`ipBlocklistApplySigned`), then acknowledges the applied
 * version through the heartbeat feed-pull ack.
 */
class IpBlocklistFetchWorker(
    appContext: Context,
    params: WorkerParameters
) : CoroutineWorker(appContext, params) {

    override suspend fun doWork(): Result {
        // A missing URL is a permanent failure, because a retry would read the same input data
        // again.
        val feedUrl = inputData.getString(KEY_FEED_URL) ?: return Result.failure()
        val expectedVersion = inputData.getLong(KEY_FEED_VERSION, 0L)
        // getLong returns the 0 default when the key is absent, so a missing, zero or negative
        // version fails before any network call.
        if (expectedVersion <= 0L) return Result.failure()

        Log.i(TAG, "fetching IP blocklist v$expectedVersion from $feedUrl")

        // Any exception from downloadFeed, such as a timeout, a non-2xx status or an oversized
        // body, becomes a retry, which WorkManager backs off exponentially from the 30-second base
        // set in enqueue.
        val payloadJson = runCatching { downloadFeed(feedUrl) }.getOrElse { err ->
            Log.w(TAG, "download failed: ${err.message}")
            return Result.retry()
        }

        val parsedVersion = runCatching {
            jsonCodec.decodeFromString(VersionOnly.serializer(), payloadJson)
        }.getOrElse {
            // runAttemptCount starts at 0, so an unparseable payload is retried on attempts 0 and
            // 1 and fails for good on attempt 2.
            return if (runAttemptCount < 2) Result.retry() else Result.failure()
        }
        // A mismatch ends the work as success without applying anything. For example, if version 7
        // was expected but the server serves 8, nothing is applied and nothing is retried.
        if (parsedVersion.version != expectedVersion) {
            Log.w(TAG, "version mismatch (got ${parsedVersion.version}); ignoring")
            return Result.success()
        }

        val outcome = runCatching {
            RustCore.ipBlocklistApplySigned(
                feedJson = payloadJson,
                pubkeys = GalvavexApp.feedPubkeys(applicationContext),
                trust = TRUST_POLICY,
                dataDir = GalvavexApp.dataDir,
            )
        }.getOrElse { err ->
            Log.e(TAG, "ipBlocklistApplySigned failed", err)
            // A retry restarts doWork from the top, so the feed is downloaded again before the
            // next apply attempt.
            return Result.retry()
        }

        Log.i(
            TAG,
            "IP blocklist v${outcome.version} applied: ${outcome.loaded} entries",
        )

        // Only ack once the blocklist has been applied; a failed ack is retried.
        val ackOutcome = runCatching {
            // The acked version comes from the applied outcome, not from the input data.
            RustCore.heartbeatAckFeedPullTyped(
                dataDir = GalvavexApp.dataDir,
                feedType = FEED_TYPE,
                version = outcome.version,
            )
        }
        if (ackOutcome.isFailure) {
            Log.w(TAG, "ack failed: ${ackOutcome.exceptionOrNull()?.message}")
            // Retrying here reruns the whole chain, so the download and apply happen again before
            // the ack is repeated.
            return Result.retry()
        }
        return Result.success()
    }

    /**
     * Returns the response body as text and throws IOException for a non-2xx status or for a body
     * over FEED_MAX_BYTES.
     */
    private fun downloadFeed(url: String): String {
        val conn = (URL(url).openConnection() as HttpURLConnection).apply {
            connectTimeout = CONNECT_TIMEOUT_MS
            readTimeout = READ_TIMEOUT_MS
            setRequestProperty("Accept", "application/json")
            setRequestProperty(
                "User-Agent",
                "GalvaVex-EDR-Mobile/0.1.0 (android; $FEED_TYPE)",
            )
        }
        try {
            conn.connect()
            val code = conn.responseCode
            if (code !in 200..299) {
                throw IOException("HTTP $code")
            }
            // contentLengthLong is -1 when the server sends no length, so this check passes in
            // that case and only the check after reading applies.
            val size = conn.contentLengthLong
            if (size > FEED_MAX_BYTES) {
                throw IOException("feed too large: $size bytes")
            }
            return conn.inputStream.bufferedReader().use { it.readText() }
                .also {
                    // The read text's length is compared against the same limit, which covers
                    // bodies whose declared length was absent or smaller.
                    if (it.length > FEED_MAX_BYTES) {
                        throw IOException("feed too large: ${it.length} bytes")
                    }
                }
        } finally {
            // Runs after a normal return and after every throw in the try block, so the connection
            // is released either way.
            conn.disconnect()
        }
    }

    /// Minimal envelope projection: only the feed version is read.
    @Serializable
    private data class VersionOnly(val version: Long)

    companion object {
        const val TAG = "GalvavexIpBlocklistWorker"
        private const val KEY_FEED_URL = "feed_url"
        private const val KEY_FEED_VERSION = "feed_version"
        private const val CONNECT_TIMEOUT_MS = 10_000
        private const val READ_TIMEOUT_MS = 30_000
        // Upper bound on the downloaded feed size (16 MB).
        private const val FEED_MAX_BYTES = 16L * 1024 * 1024
        private const val TRUST_POLICY = "permissive"

        /// Feed-type identifier sent with the heartbeat feed-pull ack.
        const val FEED_TYPE = "ip_blocklist"

        /// Base work-chain name. Combined with the version to dedupe in-flight requests.
        const val WORK_NAME_PREFIX = "fr.galvavex.edrmobile.ip-blocklist-fetch."

        /**
         * ignoreUnknownKeys lets VersionOnly decode the full feed envelope while every field other
         * than version is skipped.
         */
        private val jsonCodec = Json {
            ignoreUnknownKeys = true
            coerceInputValues = true
        }

        /// Enqueue a one-shot download for [version] from [feedUrl].
        /// The unique-work policy KEEP dedupes: enqueueing the same version twice
        /// is a no-op.
        fun enqueue(context: Context, feedUrl: String, version: Long) {
            // The request runs only when a network is connected and starts its retry backoff at 30
            // seconds, doubling on each attempt.
            val request = OneTimeWorkRequest.Builder(IpBlocklistFetchWorker::class.java)
                .setConstraints(
                    Constraints.Builder()
                        .setRequiredNetworkType(NetworkType.CONNECTED)
                        .build(),
                )
                .setBackoffCriteria(
                    BackoffPolicy.EXPONENTIAL,
                    30,
                    TimeUnit.SECONDS,
                )
                .setInputData(
                    Data.Builder()
                        .putString(KEY_FEED_URL, feedUrl)
                        .putLong(KEY_FEED_VERSION, version)
                        .build(),
                )
                .build()
            // The unique name is the prefix followed by the version, for example the prefix plus
            // 42. Under KEEP, a second enqueue is dropped while work with that name is still
            // pending or running.
            WorkManager.getInstance(context).enqueueUniqueWork(
                "$WORK_NAME_PREFIX$version",
                ExistingWorkPolicy.KEEP,
                request,
            )
        }
    }
}
