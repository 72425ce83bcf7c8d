/*
 * Checks the five feed fetch workers through one table. Each case names a feed type, its worker, a
 * JSON entry list and a RustCore probe that is true once the feed is applied. The first test lets
 * HeartbeatWorker see feeds announced by a local SocServer and runs the fetches it enqueues. It
 * then checks every probe, and that a second heartbeat acknowledges the versions and queues
 * nothing. The second test calls each worker directly with wrong inputs, expecting nothing applied
 * or acknowledged.
 */
package fr.galvavex.edrmobile.work

import android.os.Build
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import androidx.work.ListenableWorker
import androidx.work.ListenableWorker.Result
import androidx.work.WorkInfo
import fr.galvavex.edrmobile.GalvavexApp
import fr.galvavex.edrmobile.configure
import fr.galvavex.edrmobile.core.RustCore
import fr.galvavex.edrmobile.feedInput
import fr.galvavex.edrmobile.lastHeartbeat
import fr.galvavex.edrmobile.runEnqueued
import fr.galvavex.edrmobile.runWorker
import fr.galvavex.edrmobile.testWorkManager
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.long
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.shadows.ShadowLog
import stubs.soc.SocServer

/** The five signed-feed workers, each case run through the same steps. */
@RunWith(AndroidJUnit4::class)
class FeedWorkersTest {
    /**
     * applied takes the data directory and reports whether RustCore now holds the case's entry.
     */
    private class Case(
        val type: String,
        val worker: Class<out ListenableWorker>,
        val entries: String,
        val applied: (dir: String) -> Boolean,
    )

    /**
     * The CVE case lists this device's own release so the worker's self-lookup matches it.
     */
    private val release = Build.VERSION.RELEASE
    private val cases = listOf(
        Case("blocklist", BlocklistFetchWorker::class.java, """[{"pattern": "evil.test", "action": "block"}]""") {
            // A subdomain of evil.test must also be classified block.
            RustCore.classifyDomain("www.evil.test").action == "block"
        },
        Case("ip_blocklist", IpBlocklistFetchWorker::class.java, """[{"pattern": "127.0.0.1", "source": "soc"}]""") {
            RustCore.ipBlocklistMatch(it, "127.0.0.1") != null
        },
        Case(
            "app_reputation", ReputationFetchWorker::class.java,
            """[{"package_name": "com.shady.app", "verdict": "malicious", "risk_score": 90}]""",
        ) { RustCore.reputationLookup(it, "com.shady.app") != null },
        Case("ioc_hashes", IocFetchWorker::class.java, """[{"sha256": "${"AB".repeat(32)}", "source": "soc"}]""") {
            // Stored uppercase and looked up lowercase, so the probe also checks that hash case
            // does not matter.
            RustCore.iocsMatch(it, "ab".repeat(32)) != null
        },
        Case(
            "cve", CveFetchWorker::class.java,
            """[{"cve_id": "CVE-2025-0001", "severity": "high", "platform": "android", "os_versions": ["$release"]}]""",
        ) { RustCore.cveLookup(it, "android", release).matched },
    )

    private val app = ApplicationProvider.getApplicationContext<GalvavexApp>()
    private val soc = SocServer(0, null)
    /**
     * A getter, so each use reads GalvavexApp.dataDir at that moment rather than at construction.
     */
    private val dir get() = GalvavexApp.dataDir

    @Before fun start() {
        testWorkManager(app)
        soc.start()
        RustCore.setBlocklist(emptyList()) // the blocklist lives in the core's memory, across tests
    }

    @After fun stop() = soc.stop()

    @Test fun heartbeatPullsAppliesAndAcksEveryFeed() {
        // Every feed at version 3; the acked map below must report 3 for each.
        cases.forEach { soc.putFeed(it.type, 3, it.entries) }
        configure(soc)
        assertEquals(Result.success(), runWorker(app, HeartbeatWorker::class.java))

        // runEnqueued runs the fetch workers the heartbeat enqueued, one per announced feed.
        val runs = runEnqueued(app)
        assertEquals(cases.size, runs.size)
        runs.forEach { assertEquals(WorkInfo.State.SUCCEEDED, it.state) }
        cases.forEach { assertTrue(it.type, it.applied(dir)) }
        // CveFetchWorker's self-lookup for this device's release.
        assertTrue(ShadowLog.getLogsForTag(CveFetchWorker.TAG).any {
            it.msg.startsWith("CVE EXPOSURE: 1 CVEs affect android $release")
        })

        // Acked: the next heartbeat carries the versions and no fetch is queued again.
        assertEquals(Result.success(), runWorker(app, HeartbeatWorker::class.java))
        val acked = lastHeartbeat(soc)["acked_feeds"]!!.jsonObject
        cases.forEach { assertEquals(it.type, 3L, acked[it.type]!!.jsonPrimitive.long) }
        assertTrue(runEnqueued(app).isEmpty())
    }

    @Test fun mismatchSkipsNonFeedRetriesThenFailsForeignSignatureRetries() {
        val other = SocServer(0, null).apply { start() }
        configure(soc) // soc's key pinned
        try {
            for (c in cases) {
                soc.putFeed(c.type, 2, c.entries)
                other.putFeed(c.type, 2, c.entries)
                // Runs the case's worker on a URL with an expected version and attempt count.
                fun run(url: String, version: Long = 2, attempt: Int = 0) =
                    runWorker(app, c.worker, feedInput(url, version), attempt)

                // The URL serves version 2 while 3 is expected: the worker returns success without
                // applying, so the mismatch is not retried.
                assertEquals(c.type, Result.success(), run("${soc.url()}/feeds/${c.type}/2", version = 3))
                assertFalse(c.type, c.applied(dir))
                // The stand-in's root answers JSON that is not a feed.
                assertEquals(c.type, Result.retry(), run(soc.url()))
                // The same bad answer on attempt 2 gives failure instead of retry, which bounds
                // the retries.
                assertEquals(c.type, Result.failure(), run(soc.url(), attempt = 2))
                // A feed signed by the other server, whose key was not pinned, is refused and
                // retried.
                assertEquals(c.type, Result.retry(), run("${other.url()}/feeds/${c.type}/2"))
                assertFalse(c.type, c.applied(dir))
            }
        } finally {
            other.stop()
        }
        // Nothing was applied, so the heartbeat acknowledges no feed.
        assertEquals(Result.success(), runWorker(app, HeartbeatWorker::class.java))
        assertTrue(lastHeartbeat(soc)["acked_feeds"]!!.jsonObject.isEmpty())
    }
}
