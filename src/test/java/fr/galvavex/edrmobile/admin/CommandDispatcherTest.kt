/*
 * Drives CommandDispatcher under Robolectric and checks each DispatchOutcome against the device
 * state the command leaves behind. Each test first enrols the agent's admin component at a tier
 * through enrol. It then sends commands through run, which numbers command ids cmd-1, cmd-2 and so
 * on from the counter n. Assertions read back the shadow DevicePolicyManager, the package manager,
 * user restrictions, the audit file in GalvavexApp.dataDir, RustCore's global network state and
 * WorkManager. JUnit builds a new test instance for each test method, so the numbering restarts at
 * cmd-1 in every test.
 */
package fr.galvavex.edrmobile.admin

import android.app.KeyguardManager
import android.app.admin.DevicePolicyManager
import android.content.pm.PackageInfo
import android.os.UserManager
import android.util.Log
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import fr.galvavex.edrmobile.GalvavexApp
import fr.galvavex.edrmobile.core.DispatchableCommand
import fr.galvavex.edrmobile.core.RustCore
import fr.galvavex.edrmobile.streamLogcat
import fr.galvavex.edrmobile.testWorkManager
import java.io.File
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

@RunWith(AndroidJUnit4::class)
class CommandDispatcherTest {
    /**
     * Every enrol call and policy assertion targets this one admin ComponentName of the agent, on
     * the application's own DevicePolicyManager.
     */
    private val app = ApplicationProvider.getApplicationContext<GalvavexApp>()
    private val dpm = app.getSystemService(DevicePolicyManager::class.java)!!
    private val admin = GalvavexDeviceAdminReceiver.componentName(app)
    /**
     * Counter behind the command ids. run pre-increments it, so the first command of a test is
     * cmd-1 and the audit test can map event index i to cmd-(i+1).
     */
    private var n = 0

    /**
     * Builds a new CommandDispatcher on every call, so the dispatcher object carries nothing from
     * one command to the next. The action string fills both of DispatchableCommand's middle
     * arguments, and params become the command's parameter map.
     */
    private fun run(action: String, vararg params: Pair<String, String>) =
        CommandDispatcher(app).dispatch(DispatchableCommand("cmd-${++n}", action, action, mapOf(*params)))

    /**
     * Enrolment only adds and never removes. Every tier sets the admin active, profile_owner also
     * makes it profile owner, and device_owner makes it device owner.
     */
    private fun enrol(tier: String) {
        shadowOf(dpm).setActiveAdmin(admin)
        if (tier == "profile_owner") shadowOf(dpm).setProfileOwner(admin)
        if (tier == "device_owner") shadowOf(dpm).setDeviceOwner(admin)
    }

    /**
     * With no admin at all, lock_device is refused. As a plain device admin, each of the four
     * listed actions is refused with a message naming the insufficient MDM tier. As profile owner,
     * dlp_factory_reset_block is still refused, and the camera check confirms the refused camera
     * block changed nothing.
     */
    @Test fun tierGateRefusesBelowTheNeededTier() {
        assertTrue(run("lock_device") is DispatchOutcome.PermissionMissing)
        enrol("device_admin")
        for (action in listOf("quarantine_app", "dlp_camera_block", "release_uninstall_block", "dlp_usb_data_block")) {
            val o = run(action, "package_name" to "com.other.app")
            assertTrue(o.message, o is DispatchOutcome.PermissionMissing && "Insufficient MDM tier" in o.message)
        }
        enrol("profile_owner")
        assertTrue(run("dlp_factory_reset_block") is DispatchOutcome.PermissionMissing)
        assertFalse(dpm.getCameraDisabled(admin))
    }

    /**
     * The wipe reply carries the flags value it used: 0 without parameters and 1 with
     * external=true. The shadow counts both wipes.
     */
    @Test fun lockWipeAndPasswordPolicyAsDeviceAdmin() {
        enrol("device_admin")
        assertEquals(DispatchOutcome.Success("cmd-1", "Device locked."), run("lock_device"))
        assertTrue(app.getSystemService(KeyguardManager::class.java)!!.isDeviceLocked)
        assertEquals("Wipe initiated (flags=0).", run("wipe_device").message)
        assertEquals("Wipe initiated (flags=1).", run("wipe_device", "external" to "true").message)
        assertEquals(2L, shadowOf(dpm).wipeCalledTimes)

        // min_length 8 and max_time_to_lock_ms 60000 are applied to the admin, and the quality
        // read back afterwards is numeric.
        assertTrue(run("set_password_policy", "min_length" to "8", "max_time_to_lock_ms" to "60000") is DispatchOutcome.Success)
        assertEquals(8, dpm.getPasswordMinimumLength(admin))
        assertEquals(DevicePolicyManager.PASSWORD_QUALITY_NUMERIC, dpm.getPasswordQuality(admin))
        assertEquals(60000L, dpm.getMaximumTimeToLock(admin))
        // With no parameters, the reply echoes both values as null and the earlier minimum length
        // of 8 stays. Absent parameters therefore leave the current policy as it is.
        val bare = run("set_password_policy")
        assertEquals("Password policy updated (min=null, lock_ms=null).", bare.message)
        assertEquals(8, dpm.getPasswordMinimumLength(admin))
    }

    /**
     * Quarantine is refused three ways before it succeeds: with no package_name, with the agent's
     * own package, and with a package unknown to the package manager. Once com.other.app is
     * installed, quarantine hides it and unquarantine_app unhides it.
     */
    @Test fun quarantineAsProfileOwner() {
        enrol("profile_owner")
        assertTrue(run("quarantine_app") is DispatchOutcome.Failed)
        assertTrue(run("quarantine_app", "package_name" to app.packageName) is DispatchOutcome.Failed)
        assertTrue(run("quarantine_app", "package_name" to "com.other.app") is DispatchOutcome.Failed) // not installed
        shadowOf(app.packageManager).installPackage(PackageInfo().apply { packageName = "com.other.app" })
        assertEquals("Quarantined com.other.app.", run("quarantine_app", "package_name" to "com.other.app").message)
        assertTrue(dpm.isApplicationHidden(admin, "com.other.app"))
        assertEquals("Released com.other.app.", run("unquarantine_app", "package_name" to "com.other.app").message)
        assertFalse(dpm.isApplicationHidden(admin, "com.other.app"))
    }

    @Test fun dlpPairsApplyAndAreAudited() {
        enrol("device_owner")
        val um = app.getSystemService(UserManager::class.java)!!
        // Robolectric keeps no screen-capture or USB-signalling state: those pairs are checked by their
        // outcome (USB: API 31+, applied on this API 35 device) and audit event only.
        val blocked = mapOf<String, (() -> Boolean)?>(
            "screen_capture" to null,
            "camera" to { dpm.getCameraDisabled(admin) },
            "usb_data" to null,
            "bluetooth" to { um.hasUserRestriction(UserManager.DISALLOW_BLUETOOTH) },
            "factory_reset" to { um.hasUserRestriction(UserManager.DISALLOW_FACTORY_RESET) },
        )
        // Each policy is blocked and then released. A non-null check reads the real restriction
        // after each step; a null one means only the reply text is checked.
        for ((policy, isBlocked) in blocked) {
            assertEquals("DLP $policy blocked.", run("dlp_${policy}_block").message)
            if (isBlocked != null) assertTrue(policy, isBlocked())
            assertEquals("DLP $policy released.", run("dlp_${policy}_release").message)
            if (isBlocked != null) assertFalse(policy, isBlocked())
        }
        // The ten commands give ten audit lines in order. For index i, the policy is key i/2,
        // enabled is true on even i (block) and false on odd i (release), and triggered_by is
        // cmd-(i+1). For example, i=3 is the camera release, sent as cmd-4.
        val events = File(GalvavexApp.dataDir, "audit.jsonl").readLines().map { Json.parseToJsonElement(it).jsonObject }
        assertEquals(blocked.size * 2, events.size)
        events.forEachIndexed { i, e ->
            assertEquals(blocked.keys.elementAt(i / 2), e["policy"]!!.jsonPrimitive.content)
            assertEquals((i % 2 == 0).toString(), e["enabled"]!!.jsonPrimitive.content)
            assertEquals("cmd-${i + 1}", e["triggered_by"]!!.jsonPrimitive.content)
        }
    }

    /**
     * Needs no enrolment. The first isolate engages isolation, and an unlisted domain is then
     * classified under the isolation category. The second isolate reports a no-op, and release
     * returns the domain to allow.
     */
    @Test fun isolationEngagedThenNoOpThenReleased() {
        assertEquals("Network isolation engaged.", run("network_isolate").message)
        assertEquals("isolation", RustCore.classifyDomain("example.org").category)
        assertEquals("Network isolation already engaged (no-op).", run("network_isolate").message)
        assertEquals("Network isolation released.", run("network_release").message)
        assertEquals("allow", RustCore.classifyDomain("example.org").action)
    }

    /**
     * Sixty lines are logged after streamLogcat. collect_logs with max_lines 10 still writes 50
     * lines to agent_logs_pending.txt, so small requests are raised to 50. The snapshot includes
     * the dispatcher's own log line for this command.
     */
    @Test fun collectLogsSnapshotsTheLogcatTailAndForceHeartbeatEnqueues() {
        streamLogcat()
        repeat(60) { Log.i("CommandDispatcherTest", "line $it") }
        assertTrue(run("collect_logs", "max_lines" to "10") is DispatchOutcome.Success) // clamped to 50
        val lines = File(GalvavexApp.dataDir, "agent_logs_pending.txt").readLines()
        assertEquals(50, lines.size)
        assertTrue(lines.any { it.startsWith("I/GalvavexCommandDispatcher: dispatch collect_logs") })

        // force_heartbeat must enqueue exactly one work item under the unique heartbeat-force name
        // in the test WorkManager.
        val wm = testWorkManager(app)
        assertTrue(run("force_heartbeat") is DispatchOutcome.Success)
        assertEquals(1, wm.getWorkInfosForUniqueWork("fr.galvavex.edrmobile.heartbeat-force").get().size)

        // With the data directory unset, collect_logs must return a Failed outcome instead of
        // throwing.
        GalvavexApp.dataDir = ""
        assertTrue(run("collect_logs") is DispatchOutcome.Failed)
    }

    /**
     * The action needs at least profile owner and only acts on the agent's own package. Naming
     * another package fails and leaves the agent's block set, while giving no package_name clears
     * it.
     */
    @Test fun releaseUninstallBlockOnlyForTheAgentAsOwner() {
        enrol("device_admin")
        assertTrue(run("release_uninstall_block") is DispatchOutcome.PermissionMissing)
        enrol("profile_owner")
        dpm.setUninstallBlocked(admin, app.packageName, true)
        assertTrue(run("release_uninstall_block", "package_name" to "com.other.app") is DispatchOutcome.Failed)
        assertTrue(dpm.isUninstallBlocked(admin, app.packageName))
        assertTrue(run("release_uninstall_block") is DispatchOutcome.Success)
        assertFalse(dpm.isUninstallBlocked(admin, app.packageName))
    }

    /**
     * The first four actions are accepted as Deferred and the last three are NotImplemented.
     */
    @Test fun deferredAndNotImplementedActions() {
        for (action in listOf("block_domain", "unblock_domain", "rmm_collect_inventory", "rmm_app_inventory")) {
            assertTrue(action, run(action, "domain" to "evil.test") is DispatchOutcome.Deferred)
        }
        for (action in listOf("rmm_attest", "rmm_integrity_check", "reboot_device")) {
            // The expected outcome is built before run increments n, so its id is cmd-(n+1), the
            // id run is about to assign.
            assertEquals(DispatchOutcome.NotImplemented("cmd-${n + 1}", action), run(action))
        }
    }
}
