/*
 * Covers RustCore's local analysis calls: app risk scoring, posture verdicts, licence trial and
 * paid status, domain and raw-packet classification with network isolation, and writing the
 * inventory snapshot. Blocklist rules and isolation are process-global, so the After hook resets
 * them and the isolation test also disables isolation in a finally block. File-backed calls get
 * their own folder from TemporaryFolder. Failing calls must throw RustCoreError with a message the
 * tests match by substring.
 */
package fr.galvavex.edrmobile.core

import androidx.test.ext.junit.runners.AndroidJUnit4
import java.io.ByteArrayOutputStream
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class RustCoreTest {
    @get:Rule
    val tmp = TemporaryFolder()

    // Blocklist rules and isolation are global in the core: leave them as a fresh core has them.
    @After
    fun resetNetworkState() {
        RustCore.networkIsolationSet(false)
        RustCore.setBlocklist(emptyList())
    }

    @Test
    fun appScoreFollowsUnexpectedPermissionsAndVerdictFollowsScore() {
        // The category string fills the package suffix and the next two arguments, and each
        // permission gets the android.permission. prefix.
        fun app(category: String, vararg perms: String) = RustCore.analyzeApp(
            AppMetadata("com.example.$category", category, category, perms.map { "android.permission.$it" }),
        )
        // Three apps of rising risk. READ_CONTACTS raises no signal for social but does for
        // flashlight, and so does RECORD_AUDIO; five sensitive permissions on flashlight reach the
        // top score.
        val social = app("social", "READ_CONTACTS")
        val flashlight = app("flashlight", "RECORD_AUDIO", "READ_CONTACTS")
        val worst = app("flashlight", "RECORD_AUDIO", "READ_CONTACTS", "READ_SMS", "SEND_SMS", "CAMERA")

        assertEquals(0, social.risk_score)
        assertTrue(social.signals.isEmpty())
        assertEquals(listOf("unexpected_record_audio", "unexpected_read_contacts"), flashlight.signals.map { it.id })
        // For flashlight, the score equals the sum of its signal weights, and the worst app scores
        // exactly 100.
        assertEquals(flashlight.signals.sumOf { it.weight }, flashlight.risk_score)
        assertEquals(100, worst.risk_score)

        val reports = listOf(social, flashlight, worst)
        val ranks = listOf("trusted", "caution", "suspicious", "dangerous")
        // Scores rise strictly across the three apps, and each verdict ranks strictly below the
        // next in the order trusted, caution, suspicious, dangerous.
        assertTrue(reports.zipWithNext().all { (a, b) -> a.risk_score < b.risk_score })
        assertTrue(reports.zipWithNext().all { (a, b) -> ranks.indexOf(a.verdict) in 0 until ranks.indexOf(b.verdict) })
        assertEquals("dangerous", worst.verdict)
    }

    @Test
    fun postureVerdictFromProbes() {
        // A su binary alone makes the device compromised with a single su_binary signal, even with
        // disk encryption on.
        val rooted = RustCore.evaluatePosture(PostureProbes(has_su_binary = true, disk_encrypted = true))
        assertEquals("compromised", rooted.verdict)
        assertEquals(listOf("su_binary"), rooted.signals.map { it.id })

        val clean = RustCore.evaluatePosture(
            PostureProbes(
                platform = "android", has_su_binary = false, has_superuser_apk = false, has_magisk_db = false,
                has_busybox = false, debugger_attached = false, disk_encrypted = true,
                screen_lock_enabled = true, user_root_ca_count = 0, days_since_patch = 20,
            ),
        )
        assertEquals("healthy", clean.verdict)
        assertEquals(0, clean.risk_score)

        // With every probe left unknown, the verdict is healthy and no signal is raised.
        val unknown = RustCore.evaluatePosture(PostureProbes())
        assertEquals("healthy", unknown.verdict)
        assertTrue(unknown.signals.isEmpty())

        // Missing encryption and a missing screen lock together give risky, not compromised, with
        // exactly those two signals.
        val unlocked = RustCore.evaluatePosture(PostureProbes(disk_encrypted = false, screen_lock_enabled = false))
        assertEquals("risky", unlocked.verdict)
        assertEquals(setOf("disk_not_encrypted", "no_screen_lock"), unlocked.signals.map { it.id }.toSet())
    }

    /**
     * Returns the message of the RustCoreError that startTrial must throw; returning normally
     * fails the test.
     */
    private fun trialError(dir: String, uuid: String): String = try {
        RustCore.startTrial(dir, uuid, "1.0.0")
        fail("startTrial should have failed")
        ""
    } catch (e: RustCoreError) {
        e.message!!
    }

    @Test
    fun licenceStatusTrialAndPaid() {
        val dir = tmp.newFolder("licence").absolutePath
        // Status is kept per system uuid. Before startTrial it is none and afterwards trial with
        // 30 days, while another uuid in the same folder still reads none.
        assertEquals("none", RustCore.readLicenseStatus(dir, "uuid-1").kind)

        val trial = RustCore.startTrial(dir, "uuid-1", "1.0.0")
        assertEquals(30L, trial.days_remaining)
        assertTrue(trial.expires_at.endsWith("Z"))
        assertEquals(LicenseStatus("trial", 30), RustCore.readLicenseStatus(dir, "uuid-1"))
        assertEquals("none", RustCore.readLicenseStatus(dir, "other-uuid").kind)

        // A second trial for the same uuid is refused, and so is an empty uuid.
        assertTrue(trialError(dir, "uuid-1").contains("trial already started"))
        assertTrue(trialError(tmp.newFolder("empty").absolutePath, "").contains("system_uuid is empty"))

        // A trial whose end is now has already passed when it is read; an empty key is not paid.
        val expiredDir = tmp.newFolder("expired").absolutePath
        RustCore.startTrial(expiredDir, "uuid-2", "1.0.0", durationDays = 0)
        AgentConfig.save(expiredDir, AgentConfig(server_url = "http://127.0.0.1:9", api_key = ""))
        assertEquals("trial_expired", RustCore.readLicenseStatus(expiredDir, "uuid-2").kind)

        // Saving a config with a non-empty key into the trial's folder turns the status to paid
        // while the trial is still running.
        AgentConfig.save(dir, AgentConfig(server_url = "http://127.0.0.1:9", api_key = "edr_test_key"))
        assertEquals("paid", RustCore.readLicenseStatus(dir, "uuid-1").kind)
    }

    /**
     * Builds a DNS query: a fixed 12-byte header, each dot-separated label written as one length
     * byte followed by its bytes, then five fixed closing bytes.
     */
    private fun dnsPayload(name: String): ByteArray = ByteArrayOutputStream().apply {
        write(byteArrayOf(0x12, 0x34, 0x01, 0x00, 0, 1, 0, 0, 0, 0, 0, 0))
        for (label in name.split('.')) {
            write(label.length)
            write(label.toByteArray())
        }
        write(byteArrayOf(0, 0, 1, 0, 1))
    }.toByteArray()

    /** IPv4 (127.0.0.1 → 127.0.0.1) + UDP to [port] carrying [payload]. */
    private fun udpPacket(port: Int, payload: ByteArray): ByteArray {
        val total = 28 + payload.size
        val udpLen = 8 + payload.size
        val ip = byteArrayOf(
            0x45, 0, (total shr 8).toByte(), total.toByte(), 0, 1, 0, 0, 64, 17, 0, 0,
            127, 0, 0, 1, 127, 0, 0, 1,
        )
        val udp = byteArrayOf(0x9c.toByte(), 0x40, (port shr 8).toByte(), port.toByte(), (udpLen shr 8).toByte(), udpLen.toByte(), 0, 0)
        return ip + udp + payload
    }

    @Test
    fun domainAndPacketClassificationAndIsolation() {
        // A wildcard block rule and a more specific allow rule; setBlocklist returns how many
        // rules it loaded.
        val loaded = RustCore.setBlocklist(
            listOf(
                BlocklistRule("*.example.com", "block", "ads"),
                BlocklistRule("safe.example.com", "allow", "allowlist"),
            ),
        )
        assertEquals(2, loaded)

        val sub = RustCore.classifyDomain("tracker.example.com")
        assertEquals("block", sub.action)
        assertEquals("*.example.com", sub.matched_pattern)
        assertEquals("ads", sub.category)
        // Matching ignores case and a trailing dot.
        assertEquals("block", RustCore.classifyDomain("Example.COM.").action)
        // cdn.safe.example.com fits both rules, and the longer pattern wins, so the domain is
        // allowed.
        val longest = RustCore.classifyDomain("cdn.safe.example.com")
        assertEquals("allow", longest.action)
        assertEquals("safe.example.com", longest.matched_pattern)
        // example.org matches nothing. notexample.com shows that the wildcard matches only at a
        // label boundary, not as a plain suffix.
        for (d in listOf("example.org", "notexample.com")) {
            val c = RustCore.classifyDomain(d)
            assertEquals("allow", c.action)
            assertNull(c.matched_pattern)
        }

        // classifyPacket reads the queried name from UDP to port 53 and applies the same rules.
        // The same query sent to port 123 is not read and gives a bare allow.
        val dns = RustCore.classifyPacket(udpPacket(53, dnsPayload("ads.example.com")))
        assertEquals("block", dns.action)
        assertEquals("*.example.com", dns.matched_pattern)
        assertEquals("allow", RustCore.classifyPacket(udpPacket(53, dnsPayload("safe.example.com"))).action)
        val notDns = RustCore.classifyPacket(udpPacket(123, dnsPayload("ads.example.com")))
        assertEquals(Classification("allow"), notDns)

        try {
            // Isolation blocks every domain under the isolation category, including the
            // allowlisted name inside a packet. Enabling it a second time reports changed false.
            assertEquals(NetworkIsolationResult(enabled = true, changed = true), RustCore.networkIsolationSet(true, "soc"))
            val isolated = RustCore.classifyDomain("example.org")
            assertEquals("block", isolated.action)
            assertEquals("isolation", isolated.category)
            assertEquals("block", RustCore.classifyPacket(udpPacket(53, dnsPayload("safe.example.com"))).action)
            assertFalse(RustCore.networkIsolationSet(true, "soc").changed)

            // Releasing isolation restores the blocklist's own answers, which were kept underneath
            // it.
            assertEquals(NetworkIsolationResult(enabled = false, changed = true), RustCore.networkIsolationSet(false))
            assertEquals("allow", RustCore.classifyDomain("example.org").action)
            assertEquals("block", RustCore.classifyDomain("tracker.example.com").action)
        } finally {
            RustCore.networkIsolationSet(false)
        }
    }

    @Test
    fun inventorySnapshotWrittenWithItsSize() {
        val dir = tmp.newFolder("inventory")
        val snapshot = InventorySnapshot(
            system_uuid = "uuid-1", agent_version = "1.0.0", generated_at = "2025-01-31T08:15:00Z",
            hardware = HardwareInfo("android", "Google", "Pixel", "Android", "15", cpu_count = 8,
                ram_total_mb = 8192, disk_total_mb = 131072, disk_free_mb = 65536),
            apps = listOf(AppEntry("com.example.notes", "Notes", version_code = 3, permissions = listOf("android.permission.CAMERA"))),
        )
        val result = RustCore.inventoryWriteSnapshot(dir.absolutePath, snapshot)
        val file = File(result.path)
        assertEquals(File(dir, "inventory.json"), file)
        assertEquals(file.length(), result.bytes_written)
        assertTrue(file.readText().contains("\"com.example.notes\""))
        try {
            RustCore.inventoryWriteSnapshot("", snapshot)
            fail("an empty data_dir must be refused")
        } catch (e: RustCoreError) {
            assertTrue(e.message!!.contains("data_dir is empty"))
        }
    }
}
