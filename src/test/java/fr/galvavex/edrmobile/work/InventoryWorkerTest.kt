/*
 * Checks InventoryWorker against two packages installed in the shadow PackageManager, each backed
 * by a small file in the cache dir. Feeds reach RustCore the app's way: a heartbeat sees them on a
 * local SocServer, and the fetch workers it enqueues apply them before the server stops. The
 * inventory run then writes inventory.json and logs one IOC match and one reputation hit. The
 * second test blanks GalvavexApp.dataDir and expects success with no snapshot.
 */
package fr.galvavex.edrmobile.work

import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import androidx.work.ListenableWorker.Result
import fr.galvavex.edrmobile.GalvavexApp
import fr.galvavex.edrmobile.configure
import fr.galvavex.edrmobile.runEnqueued
import fr.galvavex.edrmobile.runWorker
import fr.galvavex.edrmobile.testWorkManager
import java.io.File
import java.security.MessageDigest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import stubs.soc.SocServer

@RunWith(AndroidJUnit4::class)
class InventoryWorkerTest {
    private val app = ApplicationProvider.getApplicationContext<GalvavexApp>()

    /**
     * Registers a package whose sourceDir is the given file, whose SHA-256 the IOC entry below is
     * built from.
     */
    private fun install(pkg: String, apk: File) = shadowOf(app.packageManager).installPackage(
        PackageInfo().apply {
            packageName = pkg
            applicationInfo = ApplicationInfo().apply { packageName = pkg; sourceDir = apk.path }
        },
    )

    @Test fun snapshotWrittenAndIocAndReputationHitsReported() {
        val evil = File(app.cacheDir, "evil.apk").apply { writeText("evil payload") }
        // Lowercase hex SHA-256 of the file bytes, the form the log line is checked for.
        val sha = MessageDigest.getInstance("SHA-256").digest(evil.readBytes()).joinToString("") { "%02x".format(it) }
        install("com.evil.app", evil)
        install("com.shady.app", File(app.cacheDir, "shady.apk").apply { writeText("shady") })

        // The feeds reach the device the app's way: heartbeat, then the fetch workers.
        val soc = SocServer(0, null).apply { start() }
        try {
            soc.putFeed("ioc_hashes", 1, """[{"sha256": "$sha", "source": "soc", "category": "trojan"}]""")
            soc.putFeed("app_reputation", 1, """[{"package_name": "com.shady.app", "verdict": "malicious", "risk_score": 95}]""")
            testWorkManager(app)
            configure(soc)
            assertEquals(Result.success(), runWorker(app, HeartbeatWorker::class.java))
            // Two feeds announced, so two fetch workers enqueued and run.
            assertEquals(2, runEnqueued(app).size)
        } finally {
            soc.stop()
        }

        // Runs after the server stopped, so only feeds already applied can produce the hits.
        assertEquals(Result.success(), runWorker(app, InventoryWorker::class.java))
        val snapshot = File(GalvavexApp.dataDir, "inventory.json").readText()
        assertTrue(snapshot.contains("com.evil.app") && snapshot.contains(sha))
        val logs = ShadowLog.getLogsForTag(InventoryWorker.TAG).map { it.msg }
        assertTrue(logs.any { it.startsWith("IOC MATCH com.evil.app sha256=$sha source=soc category=trojan") })
        assertTrue(logs.any { it.startsWith("REPUTATION com.shady.app") && "verdict=malicious" in it })
        // The summary line counts both hits: one IOC match, one reputation flag.
        assertTrue(logs.any { it.endsWith("1 IOC match(es), 1 reputation-flagged") })
    }

    @Test fun skippedWithoutDataDir() {
        val dir = GalvavexApp.dataDir
        // Restored in finally so later tests see the real directory even if the run throws.
        GalvavexApp.dataDir = ""
        try {
            assertEquals(Result.success(), runWorker(app, InventoryWorker::class.java))
        } finally {
            GalvavexApp.dataDir = dir
        }
        // No snapshot appeared in the real data directory.
        assertFalse(File(dir, "inventory.json").exists())
    }
}
