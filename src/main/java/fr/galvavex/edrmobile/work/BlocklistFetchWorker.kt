package fr.galvavex.edrmobile.work

import android.content.Context
import android.util.Log
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import androidx.work.workDataOf
import fr.galvavex.edrmobile.GalvavexApp
import fr.galvavex.edrmobile.core.RustCore
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.TimeUnit
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

/**
 * Background worker that pulls a signed blocklist bundle announced via
 * `feed_update` and hands it to the Rust core together with the pinned
 * feed key(s) ([GalvavexApp.feedPubkeys]).
 *
 * Trigger path :
 *
 * 1. [enqueue] is called with the announced `feed_url` + `feed_version`.
 *    WorkManager dedupes (one job per `feed_version`).
 * 2. The job downloads the payload, checks its version against the
 *    launch params and passes it to
 *    `RustCore.setBlocklistSigned(payload, feedPubkeys, "permissive")`.
 * 3. On success, the pull is acknowledged via
 *    `RustCore.heartbeatAckFeedPull`.
 *
 * Failure strategy : the worker returns `Result.retry()` on download,
 * install and ack failures; a payload whose version can't be parsed is
 * retried while the run attempt count is below 2, then fails. A version
 * mismatch is ignored and reported as success.
 */
class BlocklistFetchWorker(
    appContext: Context,
    params: WorkerParameters,
) : CoroutineWorker(appContext, params) {

    override suspend fun doWork(): Result {
        val feedUrl = inputData.getString(KEY_FEED_URL) ?: return Result.failure()
        val expectedVersion = inputData.getLong(KEY_FEED_VERSION, 0)
        if (expectedVersion <= 0) {
            return Result.failure()
        }

        Log.i(TAG, "fetching blocklist v$expectedVersion from $feedUrl")

        val payloadRaw = try {
            downloadFeed(feedUrl)
        } catch (e: Throwable) {
            Log.w(TAG, "feed download failed: ${e.message}")
            return Result.retry()
        }

        // Sanity-check the version against the launch params before
        // calling into Rust.
        val parsed = try {
            // Only the version field is decoded here; unknown keys are ignored, so the full
            // payload is still checked by the Rust core.
            jsonCodec.decodeFromString(VersionOnly.serializer(), payloadRaw)
        } catch (e: Throwable) {
            Log.w(TAG, "feed version parse failed: ${e.message}")
            // A parse failure is retried only on the first attempt, since re-downloading rarely
            // fixes a malformed body.
            return if (runAttemptCount < 2) Result.retry() else Result.failure()
        }
        // A mismatch returns success rather than retry, so this job ends and a later announcement
        // enqueues a new one.
        if (parsed.version != expectedVersion) {
            Log.w(
                TAG,
                "feed version mismatch (got ${parsed.version}, expected $expectedVersion); " +
                    "ignoring — heartbeat will re-request",
            )
            return Result.success()
        }

        // Hand off to the Rust gate with the pinned feed keys.
        val result = try {
            RustCore.setBlocklistSigned(
                feedJson = payloadRaw,
                pubkeys = GalvavexApp.feedPubkeys(applicationContext),
                trust = TRUST_POLICY,
            )
        } catch (e: Throwable) {
            Log.e(TAG, "setBlocklistSigned failed", e)
            return Result.retry()
        }
        Log.i(
            TAG,
            "blocklist v${result.version} applied: ${result.loaded} rules (trust=${result.trust})",
        )

        // Acknowledge the applied version; a failure here is logged and
        // the job is retried.
        try {
            // Acknowledge the version actually applied by the core, not the one requested.
            RustCore.heartbeatAckFeedPull(GalvavexApp.dataDir, result.version)
        } catch (e: Throwable) {
            Log.w(TAG, "ack failed: ${e.message}")
            // Retrying reruns the whole job, so the download and install happen again before the
            // ack.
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
            conn.setRequestProperty("User-Agent", "GalvaVex-EDR-Mobile/0.1.0 (android)")
            conn.doInput = true
            conn.connect()
            val code = conn.responseCode
            if (code !in 200..299) {
                throw IOException("HTTP $code")
            }
            val len = conn.contentLengthLong
            // A missing Content-Length reads as -1, which passes; the body check below covers that
            // case.
            if (len > FEED_MAX_BYTES) throw IOException("feed too large: $len bytes")
            val text = conn.inputStream.bufferedReader().use { it.readText() }
            // Compares character count, not bytes, so multi-byte text can exceed the byte cap
            // slightly before being rejected.
            if (text.length > FEED_MAX_BYTES) {
                throw IOException("feed too large: ${text.length} bytes (no Content-Length)")
            }
            return text
        } finally {
            // Runs on both success and every thrown IOException, releasing the connection.
            conn.disconnect()
        }
    }

    @Serializable
    private data class VersionOnly(val version: Long)

    companion object {
        const val TAG = "GalvavexBlocklistWorker"
        const val WORK_NAME_PREFIX = "fr.galvavex.edrmobile.blocklist-fetch."

        private const val CONNECT_TIMEOUT_MS = 10_000
        private const val READ_TIMEOUT_MS = 30_000
        private const val KEY_FEED_URL = "feed_url"
        private const val KEY_FEED_VERSION = "feed_version"
        private const val TRUST_POLICY = "permissive"

        // Defense-in-depth cap on the downloaded feed : a declared
        // Content-Length above it is rejected before reading the body.
        private const val FEED_MAX_BYTES = 16L * 1024 * 1024 // 16 MB
        private val jsonCodec = Json {
            ignoreUnknownKeys = true
            coerceInputValues = true
        }

        /**
         * Enqueue a unique fetch job for the given feed announcement.
         * Idempotent — re-enqueuing the same `version` is a no-op
         * because KEEP leaves an existing job with the same unique name
         * in place.
         */
        fun enqueue(context: Context, feedUrl: String, version: Long) {
            // Requiring a connection keeps the first attempt from failing immediately while
            // offline.
            val constraints = Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build()
            val req = OneTimeWorkRequestBuilder<BlocklistFetchWorker>()
                .setConstraints(constraints)
                .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 30, TimeUnit.SECONDS)
                .setInputData(
                    workDataOf(
                        KEY_FEED_URL to feedUrl,
                        KEY_FEED_VERSION to version,
                    ),
                )
                .build()
            // The unique name is per version, so a newer version enqueues alongside any pending
            // older job rather than replacing it.
            WorkManager.getInstance(context).enqueueUniqueWork(
                WORK_NAME_PREFIX + version,
                ExistingWorkPolicy.KEEP,
                req,
            )
        }
    }
}
