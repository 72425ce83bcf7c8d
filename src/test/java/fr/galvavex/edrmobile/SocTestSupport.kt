package fr.galvavex.edrmobile

import android.content.Context
import android.os.Looper
import android.os.Process
import androidx.work.Configuration
import androidx.work.Data
import androidx.work.ListenableWorker
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.WorkQuery
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.TestListenableWorkerBuilder
import androidx.work.testing.WorkManagerTestInitHelper
import fr.galvavex.edrmobile.core.AgentConfig
import fr.galvavex.edrmobile.core.AgentFlags
import fr.galvavex.edrmobile.core.PubKeyEntry
import java.io.File
import java.io.FileOutputStream
import java.io.OutputStream
import java.io.PrintStream
import java.util.UUID
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import stubs.soc.SocServer

// Set-up shared by the worker tests and SocRunLauncher: the app's WorkManager replaced by the test
// one, the agent's config pointed at the SOC stand-in, workers run the way WorkManager runs them.

/** Replaces the app's WorkManager by the test one (synchronous executor, test driver). */
fun testWorkManager(ctx: Context): WorkManager {
    // Must run before any WorkManager.getInstance call. The synchronous executor runs each job on
    // the thread that starts it.
    WorkManagerTestInitHelper.initializeTestWorkManager(
        ctx, Configuration.Builder().setExecutor(SynchronousExecutor()).build(),
    )
    return WorkManager.getInstance(ctx)
}

/** Saves the agent's config (AgentConfig.save into the app's data dir) for the SOC at [url]. */
fun configure(url: String, pubkeys: List<PubKeyEntry> = emptyList(), flags: AgentFlags = AgentFlags()) =
    AgentConfig.save(GalvavexApp.dataDir, AgentConfig(url, "edr_test_key", pubkeys, flags))

/** The config for [soc], its feed/command key pinned. */
fun configure(soc: SocServer, flags: AgentFlags = AgentFlags()) =
    configure(soc.url(), listOf(PubKeyEntry(soc.keyId(), soc.publicKeyHex())), flags)

/**
 * These keys must match the ones the feed worker reads from its input.
 */
fun feedInput(url: String, version: Long): Data =
    Data.Builder().putString("feed_url", url).putLong("feed_version", version).build()

/** Runs one worker of [cls] to its result. */
fun runWorker(ctx: Context, cls: Class<out ListenableWorker>, input: Data = Data.EMPTY, attempt: Int = 0) =
    TestListenableWorkerBuilder.from(ctx, cls).setInputData(input).setRunAttemptCount(attempt)
        .build().startWork().get()

fun lastHeartbeat(soc: SocServer): JsonObject = Json.parseToJsonElement(soc.lastHeartbeat()).jsonObject

/** Waits until the job [id] has run (finished, or back in the queue after a retry). */
fun awaitRun(ctx: Context, id: UUID): WorkInfo {
    val wm = WorkManager.getInstance(ctx)
    // At most 1500 polls of 20 ms, about 30 seconds, before failing.
    repeat(1500) {
        // Idling the main looper delivers work results that were posted to it.
        shadowOf(Looper.getMainLooper()).idle()
        val info = wm.getWorkInfoById(id).get()!!
        // ENQUEUED with a nonzero attempt count means the job ran and a retry put it back in the
        // queue.
        if (info.state.isFinished || (info.state == WorkInfo.State.ENQUEUED && info.runAttemptCount > 0)) return info
        Thread.sleep(20)
    }
    error("work $id did not run")
}

/** Lets the test driver run every queued job, then what those queued, until none is left. */
fun runEnqueued(ctx: Context): List<WorkInfo> {
    val wm = WorkManager.getInstance(ctx)
    // Throws when testWorkManager has not been called first.
    val driver = WorkManagerTestInitHelper.getTestDriver(ctx)!!
    // seen keeps a retried job, back in ENQUEUED, from being run again.
    val seen = mutableSetOf<UUID>()
    val ran = mutableListOf<WorkInfo>()
    // At most 10 rounds, so jobs that keep queuing new ones cannot loop forever.
    repeat(10) {
        val queued = wm.getWorkInfos(WorkQuery.fromStates(WorkInfo.State.ENQUEUED)).get().filter { it.id !in seen }
        if (queued.isEmpty()) return ran
        for (w in queued) {
            seen += w.id
            // Marks the job's constraints, such as network, as met so the driver runs it now.
            driver.setAllConstraintsMet(w.id)
            ran += awaitRun(ctx, w.id)
        }
    }
    return ran
}

/**
 * Streams this process's log lines (ShadowLog) where the logcat stand-in (stubs/logcat) reads them,
 * `$LOGCAT_DIR/<pid>.log`, and to [also] when given.
 */
fun streamLogcat(also: PrintStream? = null) {
    val dir = File(System.getenv("LOGCAT_DIR") ?: error("LOGCAT_DIR is not set")).apply { mkdirs() }
    val file = FileOutputStream(File(dir, "${Process.myPid()}.log"))
    // With no [also], the file stream is used directly.
    val out = if (also == null) file else object : OutputStream() {
        override fun write(b: Int) { file.write(b); also.write(b) }
        override fun write(b: ByteArray, off: Int, len: Int) { file.write(b, off, len); also.write(b, off, len) }
        override fun flush() { file.flush(); also.flush() }
    }
    // Autoflush pushes each line to the file as soon as it is logged.
    ShadowLog.stream = PrintStream(out, true)
}
