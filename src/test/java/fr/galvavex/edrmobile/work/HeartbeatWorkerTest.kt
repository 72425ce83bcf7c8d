/*
 * Runs HeartbeatWorker once per check against a local SocServer and inspects the last heartbeat
 * body the server recorded. The tests cover a missing config, an unreachable server, the feeds and
 * signed commands a response carries, and the flags and managed restrictions that decide which
 * fields are filled. wm is a test WorkManager created with the test instance, so work scheduled by
 * a heartbeat can be found by unique name.
 */
package fr.galvavex.edrmobile.work

import android.app.admin.DevicePolicyManager
import android.content.RestrictionsManager
import android.os.Bundle
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import androidx.work.ListenableWorker.Result
import androidx.work.WorkInfo
import fr.galvavex.edrmobile.GalvavexApp
import fr.galvavex.edrmobile.admin.GalvavexDeviceAdminReceiver
import fr.galvavex.edrmobile.awaitRun
import fr.galvavex.edrmobile.configure
import fr.galvavex.edrmobile.core.AgentFlags
import fr.galvavex.edrmobile.core.RustCore
import fr.galvavex.edrmobile.lastHeartbeat
import fr.galvavex.edrmobile.runWorker
import fr.galvavex.edrmobile.streamLogcat
import fr.galvavex.edrmobile.testWorkManager
import java.io.File
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import stubs.soc.SocServer

@RunWith(AndroidJUnit4::class)
class HeartbeatWorkerTest {
    private val app = ApplicationProvider.getApplicationContext<GalvavexApp>()
    private val soc = SocServer(0, null)
    private val wm = testWorkManager(app)

    @Before fun start() = soc.start()

    @After fun stop() = soc.stop()

    /**
     * Runs one heartbeat synchronously and returns its Result.
     */
    private fun beat() = runWorker(app, HeartbeatWorker::class.java)

    @Test fun withoutConfigFails() {
        // Without configure there is nothing to send: the worker fails and the server records no
        // heartbeat.
        assertEquals(Result.failure(), beat())
        assertNull(soc.lastHeartbeat())
    }

    @Test fun standInDownRetries() {
        // The URL is read before stopping the server, so the config points at a port that no
        // longer answers; that gives retry, not failure.
        val url = soc.url()
        soc.stop()
        configure(url)
        assertEquals(Result.retry(), beat())
    }

    @Test fun tickEnqueuesAnnouncedFeedsAndDispatchesSignedCommands() {
        streamLogcat()
        soc.putFeed("blocklist", 4, """[{"pattern": "evil.test", "action": "block"}]""")
        soc.putFeed("ioc_hashes", 7, """[{"sha256": "${"ab".repeat(32)}", "source": "soc"}]""")
        soc.queueCommand("collect_logs", mapOf("max_lines" to "100"), null)
        soc.queueCommand("force_heartbeat", emptyMap(), null)
        configure(soc)

        assertEquals(Result.success(), beat())
        // Each unique work name is the worker's prefix plus the announced version, e.g.
        // WORK_NAME_PREFIX + 4 for blocklist version 4.
        for (name in listOf(BlocklistFetchWorker.WORK_NAME_PREFIX + 4, IocFetchWorker.WORK_NAME_PREFIX + 7)) {
            assertEquals(WorkInfo.State.ENQUEUED, wm.getWorkInfosForUniqueWork(name).get().single().state)
        }
        // collect_logs wrote the snapshot; force_heartbeat queued the heartbeat that uploads it.
        val forced = wm.getWorkInfosForUniqueWork("fr.galvavex.edrmobile.heartbeat-force").get().single()
        // Running the forced heartbeat makes two heartbeats in all, the second carrying the
        // collected logs.
        assertEquals(WorkInfo.State.SUCCEEDED, awaitRun(app, forced.id).state)
        assertEquals(2, soc.heartbeats().size)
        val logs = lastHeartbeat(soc)["agent_logs"]!!.jsonPrimitive.content
        assertTrue(logs, logs.contains("dispatch collect_logs"))
        // The pending log file is gone once its content has been uploaded.
        assertFalse(File(GalvavexApp.dataDir, "agent_logs_pending.txt").exists())
    }

    @Test fun optInFlagsAndMdmRestrictionsGateWhatGoesUp() {
        val dpm = app.getSystemService(DevicePolicyManager::class.java)
        // An active device admin is what this test expects to be reported as the device_admin
        // tier.
        shadowOf(dpm).setActiveAdmin(GalvavexDeviceAdminReceiver.componentName(app))
        // One audit event recorded before any upload, so audit.jsonl can be checked both before
        // and after.
        RustCore.auditRecordDlpChange("camera", true, "cmd-1")
        val audit = File(GalvavexApp.dataDir, "audit.jsonl")

        configure(soc)
        assertEquals(Result.success(), beat())
        var body = lastHeartbeat(soc)
        // With default flags posture goes up as JSON null and audit events are left out, while the
        // file keeps its event.
        assertEquals(JsonNull, body["posture"])
        assertEquals("manual", body["mdm_provider"]!!.jsonPrimitive.content)
        assertEquals("device_admin", body["mdm_tier"]!!.jsonPrimitive.content)
        assertFalse(body.containsKey("audit_events"))
        assertTrue(audit.length() > 0)

        // Both opt-in flags on, plus a restriction that turns off MDM provider reporting.
        configure(soc, AgentFlags(send_posture_to_soc = true, send_audit_log_to_soc = true))
        shadowOf(app.getSystemService(RestrictionsManager::class.java))
            .setApplicationRestrictions(Bundle().apply { putBoolean("report_mdm_provider", false) })
        assertEquals(Result.success(), beat())
        body = lastHeartbeat(soc)
        assertTrue(body["posture"]!!.jsonObject.containsKey("verdict"))
        assertEquals(JsonNull, body["mdm_provider"])
        val event = body["audit_events"]!!.jsonArray.single().jsonObject
        assertEquals("camera", event["policy"]!!.jsonPrimitive.content)
        // Uploaded audit events are removed, leaving the file empty.
        assertEquals(0L, audit.length())
    }
}
