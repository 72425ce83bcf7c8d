package fr.galvavex.edrmobile

import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import androidx.work.ListenableWorker
import androidx.work.OneTimeWorkRequest
import fr.galvavex.edrmobile.core.AgentFlags
import fr.galvavex.edrmobile.core.PubKeyEntry
import fr.galvavex.edrmobile.work.HeartbeatWorker
import fr.galvavex.edrmobile.work.InventoryWorker
import java.nio.file.Path
import org.junit.Test
import org.junit.runner.RunWith
import stubs.soc.SocServer

/**
 * Runs the app's SOC jobs against a SOC server: Robolectric creates GalvavexApp, the agent's config
 * points at `-Dsoc.url` (its key pinned from `-Dsoc.pubkey` when given), or, without it, at the
 * stand-in stubs/soc-server started here on 127.0.0.1 with the feeds of stubs/soc-server/feeds and
 * two queued commands. WorkManager's test driver then runs the inventory, the heartbeat and every
 * job they queue (feed fetches, a forced heartbeat), then a last heartbeat. The app's log lines print
 * on stdout.
 * Not part of `mvn test`; the README's command runs it.
 */
@RunWith(AndroidJUnit4::class)
class SocRunLauncher {
    @Test
    fun run() {
        // Started first, so log lines from the setup below are captured as well.
        streamLogcat(System.out)
        val app = ApplicationProvider.getApplicationContext<GalvavexApp>()
        // Must replace WorkManager before any job is enqueued.
        val wm = testWorkManager(app)
        val given = System.getProperty("soc.url")?.takeIf { it.isNotBlank() }
        val local = if (given == null) SocServer(0, Path.of("stubs/soc-server/feeds")) else null
        try {
            val pubkeys = if (local != null) {
                local.start()
                local.queueCommand("collect_logs", mapOf("max_lines" to "50"), null)
                local.queueCommand("force_heartbeat", emptyMap(), null)
                println("SOC stand-in started in-process on ${local.url()}")
                listOf(PubKeyEntry(local.keyId(), local.publicKeyHex()))
            } else {
                // Without -Dsoc.pubkey the config pins no key.
                System.getProperty("soc.pubkey")?.let { listOf(PubKeyEntry(SocServer.KEY_ID, it)) } ?: emptyList()
            }
            // local is non-null exactly when no URL was given, so this never throws.
            val url = given ?: local!!.url()
            configure(url, pubkeys, AgentFlags(send_posture_to_soc = true, send_inventory_to_soc = true))
            println("── agent configured for $url (${pubkeys.size} pinned key)")

            fun runOnce(worker: Class<out ListenableWorker>) {
                val req = OneTimeWorkRequest.from(worker)
                wm.enqueue(req)
                println("── ${worker.simpleName}: ${awaitRun(app, req.id).state}")
            }
            runOnce(InventoryWorker::class.java)
            runOnce(HeartbeatWorker::class.java)
            for (job in runEnqueued(app)) {
                // WorkManager tags each job with its worker's class name, the only tag with a dot;
                // this prints its simple name.
                println("── ${job.tags.first { it.contains('.') }.substringAfterLast('.')}: ${job.state}")
            }
            runOnce(HeartbeatWorker::class.java) // reports the acked feed versions
        } finally {
            local?.stop()
        }
    }
}
