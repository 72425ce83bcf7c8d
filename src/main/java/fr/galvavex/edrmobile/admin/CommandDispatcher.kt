package fr.galvavex.edrmobile.admin

import android.app.admin.DevicePolicyManager
import android.content.Context
import android.os.Build
import android.os.UserManager
import android.util.Log
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import fr.galvavex.edrmobile.GalvavexApp
import fr.galvavex.edrmobile.core.DispatchableCommand
import fr.galvavex.edrmobile.core.MdmInspector
import fr.galvavex.edrmobile.core.NetworkIsolationResult
import fr.galvavex.edrmobile.core.RustCore
import fr.galvavex.edrmobile.work.HeartbeatWorker
import java.io.File

/**
 * Maps backend command action strings to actual platform actions on the device.
 *
 * Device-policy actions (lock, wipe, password policy, app quarantine, DLP
 * toggles) go through DevicePolicyManager once the device's MDM tier has been
 * checked. Network isolation is routed through the Rust core; blocklist and
 * inventory requests are acknowledged as Deferred; integrity requests and
 * unknown actions return NotImplemented.
 */
class CommandDispatcher(private val ctx: Context) {

    /**
     * Each command is dispatched independently and in input order. One command's failure becomes
     * its own outcome and never stops the rest. The output list has the same length and order as
     * the input.
     */
    fun dispatchAll(commands: List<DispatchableCommand>): List<DispatchOutcome> =
        commands.map(::dispatch)

    fun dispatch(cmd: DispatchableCommand): DispatchOutcome {
        Log.i(TAG, "dispatch ${cmd.action} (cap=${cmd.capability}, id=${cmd.command_id})")
        // Centralised tier gate. Refuse before doing any
        // platform work so the audit trail captures `permission_missing`
        // uniformly instead of one handler forgetting the check.
        val needed = actionRequiresAtLeast(cmd.action)
        // A null requirement means the action is not tier-gated. Blocklist, isolation, heartbeat,
        // logs and inventory actions skip the MDM check entirely and go straight to their
        // handlers.
        if (needed != null) {
            val current = MdmInspector.detectTier(ctx)
            // The tier gate runs before any handler, but the handlers still re-check admin
            // activity through dpmOrNull and still catch SecurityException. Passing the tier rank
            // does not guarantee the platform call is allowed.
            if (!tierSatisfies(current, needed)) {
                Log.w(TAG, "${cmd.action} refused: needs $needed, device is $current")
                return DispatchOutcome.PermissionMissing(
                    cmd.command_id,
                    "Insufficient MDM tier for ${cmd.action} (needs $needed, device is $current).",
                )
            }
        }
        return when (cmd.action) {
            "lock_device" -> handleLockDevice(cmd)
            "wipe_device" -> handleWipeDevice(cmd)
            "set_password_policy" -> handleSetPasswordPolicy(cmd)
            "block_domain", "unblock_domain" -> handleBlocklistEdit(cmd)
            // Network isolation via the Rust core, with the audit emit
            // bound to this exact command_id.
            "network_isolate" -> handleNetworkIsolation(cmd, engage = true)
            "network_release" -> handleNetworkIsolation(cmd, engage = false)
            "rmm_collect_inventory" -> handleInventoryRequest(cmd)
            "rmm_attest" -> handleIntegrityRequest(cmd)
            "rmm_integrity_check" -> handleIntegrityRequest(cmd)
            "force_heartbeat" -> handleForceHeartbeat(cmd)
            // Snapshot logcat, upload via the next heartbeat.
            "collect_logs" -> handleCollectLogs(cmd)
            // Lifts the agent's own uninstall block.
            "release_uninstall_block" -> handleReleaseUninstallBlock(cmd)
            // Hide / unhide a target package.
            "quarantine_app" -> handleQuarantineApp(cmd, hidden = true)
            "unquarantine_app" -> handleQuarantineApp(cmd, hidden = false)
            // DLP. Each `dlp_<surface>_block` blocks; the matching
            // `_release` lifts the block.
            "dlp_screen_capture_block" -> handleDlpScreenCapture(cmd, blocked = true)
            "dlp_screen_capture_release" -> handleDlpScreenCapture(cmd, blocked = false)
            "dlp_camera_block" -> handleDlpCamera(cmd, blocked = true)
            "dlp_camera_release" -> handleDlpCamera(cmd, blocked = false)
            "dlp_usb_data_block" -> handleDlpUsbData(cmd, blocked = true)
            "dlp_usb_data_release" -> handleDlpUsbData(cmd, blocked = false)
            "dlp_bluetooth_block" -> handleDlpBluetooth(cmd, blocked = true)
            "dlp_bluetooth_release" -> handleDlpBluetooth(cmd, blocked = false)
            "dlp_factory_reset_block" -> handleDlpFactoryReset(cmd, blocked = true)
            "dlp_factory_reset_release" -> handleDlpFactoryReset(cmd, blocked = false)
            "rmm_app_inventory" -> handleInventoryRequest(cmd)
            else -> DispatchOutcome.NotImplemented(cmd.command_id, cmd.action)
        }
    }

    private fun handleLockDevice(cmd: DispatchableCommand): DispatchOutcome {
        val dpm = dpmOrNull() ?: return DispatchOutcome.PermissionMissing(
            cmd.command_id,
            "DeviceAdmin role not granted; cannot lock device.",
        )
        // SecurityException means the platform refused the call, so it maps to PermissionMissing.
        // Any other throwable maps to Failed.
        return runCatching {
            dpm.mgr.lockNow()
            DispatchOutcome.Success(cmd.command_id, "Device locked.")
        }.getOrElse {
            if (it is SecurityException) {
                DispatchOutcome.PermissionMissing(cmd.command_id, it.message ?: "lockNow refused")
            } else {
                DispatchOutcome.Failed(cmd.command_id, it.message ?: "unknown error")
            }
        }
    }

    private fun handleWipeDevice(cmd: DispatchableCommand): DispatchOutcome {
        val dpm = dpmOrNull() ?: return DispatchOutcome.PermissionMissing(
            cmd.command_id,
            "DeviceAdmin role not granted; cannot wipe device.",
        )
        // WIPE_EXTERNAL_STORAGE = 1; we pass 0 by default and accept
        // an explicit `external=true` parameter to widen the wipe.
        val flags = if (cmd.params["external"] == "true") {
            DevicePolicyManager.WIPE_EXTERNAL_STORAGE
        } else 0
        return runCatching {
            dpm.mgr.wipeData(flags)
            DispatchOutcome.Success(cmd.command_id, "Wipe initiated (flags=$flags).")
        }.getOrElse {
            if (it is SecurityException) {
                DispatchOutcome.PermissionMissing(cmd.command_id, it.message ?: "wipeData refused")
            } else {
                DispatchOutcome.Failed(cmd.command_id, it.message ?: "unknown error")
            }
        }
    }

    private fun handleSetPasswordPolicy(cmd: DispatchableCommand): DispatchOutcome {
        val dpm = dpmOrNull() ?: return DispatchOutcome.PermissionMissing(
            cmd.command_id,
            "DeviceAdmin role not granted; cannot set policy.",
        )
        // Each setting is applied only when its parameter is present and parses.
        val minLength = cmd.params["min_length"]?.toIntOrNull()
        val maxTimeToLockMs = cmd.params["max_time_to_lock_ms"]?.toLongOrNull()
        return runCatching {
            if (minLength != null) {
                dpm.mgr.setPasswordMinimumLength(dpm.admin, minLength)
                // Quality is forced to numeric whenever a minimum length is given, and only then.
                // Sending max_time_to_lock_ms alone leaves quality and length untouched.
                dpm.mgr.setPasswordQuality(
                    dpm.admin,
                    DevicePolicyManager.PASSWORD_QUALITY_NUMERIC,
                )
            }
            if (maxTimeToLockMs != null) {
                dpm.mgr.setMaximumTimeToLock(dpm.admin, maxTimeToLockMs)
            }
            // Success is returned even when neither parameter parsed and nothing was applied. The
            // message then shows min=null, lock_ms=null.
            DispatchOutcome.Success(
                cmd.command_id,
                "Password policy updated (min=$minLength, lock_ms=$maxTimeToLockMs).",
            )
        }.getOrElse {
            if (it is SecurityException) {
                DispatchOutcome.PermissionMissing(cmd.command_id, it.message ?: "policy refused")
            } else {
                DispatchOutcome.Failed(cmd.command_id, it.message ?: "unknown error")
            }
        }
    }

    private fun handleQuarantineApp(cmd: DispatchableCommand, hidden: Boolean): DispatchOutcome {
        val pkg = cmd.params["package_name"]
        if (pkg.isNullOrBlank()) {
            return DispatchOutcome.Failed(
                cmd.command_id,
                "${cmd.action} missing required `package_name` param",
            )
        }
        // The agent's own package is rejected before the admin lookup. It fails even when
        // DeviceAdmin is not granted, and it applies to both hide and unhide.
        if (pkg == ctx.packageName) {
            return DispatchOutcome.Failed(
                cmd.command_id,
                "refusing to ${cmd.action} the GalvaVex agent itself",
            )
        }
        val dpm = dpmOrNull() ?: return DispatchOutcome.PermissionMissing(
            cmd.command_id,
            "DeviceAdmin role not granted; cannot toggle application visibility.",
        )
        return runCatching {
            // setApplicationHidden returns true on success; a false
            // return is reported as Failed.
            val ok = dpm.mgr.setApplicationHidden(dpm.admin, pkg, hidden)
            if (ok) {
                val verb = if (hidden) "Quarantined" else "Released"
                DispatchOutcome.Success(cmd.command_id, "$verb $pkg.")
            } else {
                DispatchOutcome.Failed(
                    cmd.command_id,
                    "setApplicationHidden(hidden=$hidden) returned false for $pkg " +
                        "(package missing, system app, or work-profile mismatch)",
                )
            }
        }.getOrElse {
            if (it is SecurityException) {
                DispatchOutcome.PermissionMissing(cmd.command_id, it.message ?: "setApplicationHidden refused")
            } else {
                DispatchOutcome.Failed(cmd.command_id, it.message ?: "unknown error")
            }
        }
    }

    private fun handleReleaseUninstallBlock(cmd: DispatchableCommand): DispatchOutcome {
        val pkg = cmd.params["package_name"]
        // Self-only — this verb lifts the block on the GalvaVex agent itself.
        if (pkg != null && pkg != ctx.packageName) {
            return DispatchOutcome.Failed(
                cmd.command_id,
                "release_uninstall_block only operates on the agent itself; got package_name=$pkg",
            )
        }
        val cleared = GalvavexDeviceAdminReceiver.releaseUninstallBlock(ctx)
        // False from releaseUninstallBlock is reported as PermissionMissing, not Failed.
        return if (cleared) {
            DispatchOutcome.Success(
                cmd.command_id,
                "Self-uninstall block released (or DPM no-op'd; check logcat).",
            )
        } else {
            DispatchOutcome.PermissionMissing(
                cmd.command_id,
                "Not profile-owner / device-owner; cannot toggle uninstall block.",
            )
        }
    }

    // ─── DLP handlers ────────────────────────────────────────

    private fun handleDlpScreenCapture(cmd: DispatchableCommand, blocked: Boolean): DispatchOutcome {
        return dlpToggle(cmd, "screen_capture", blocked) { dpm, admin ->
            dpm.setScreenCaptureDisabled(admin, blocked)
        }
    }

    private fun handleDlpCamera(cmd: DispatchableCommand, blocked: Boolean): DispatchOutcome {
        return dlpToggle(cmd, "camera", blocked) { dpm, admin ->
            dpm.setCameraDisabled(admin, blocked)
        }
    }

    /**
     * NewApi is suppressed because the SDK_INT check below guards the API 31 call. Moving that
     * call outside the guard would crash on older devices.
     */
    @Suppress("NewApi")
    private fun handleDlpUsbData(cmd: DispatchableCommand, blocked: Boolean): DispatchOutcome {
        // setUsbDataSignalingEnabled is API 31+. Refuse explicitly on
        // older devices and return Failed so the backend can flag an
        // un-applicable policy as a real error.
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.S) {
            return DispatchOutcome.Failed(
                cmd.command_id,
                "dlp_usb_data_* requires Android 12 (API 31)+; device is API ${android.os.Build.VERSION.SDK_INT}",
            )
        }
        // The admin component is unused here because setUsbDataSignalingEnabled takes no admin
        // argument. The flag is inverted: blocking means turning signaling off.
        return dlpToggle(cmd, "usb_data", blocked) { dpm, _ ->
            dpm.setUsbDataSignalingEnabled(!blocked)
        }
    }

    /**
     * This and the factory-reset handler pass a UserManager restriction through the same dlpToggle
     * path, so an unblock clears exactly the restriction that the matching block added.
     */
    @Suppress("NewApi")
    private fun handleDlpBluetooth(cmd: DispatchableCommand, blocked: Boolean): DispatchOutcome {
        return dlpToggle(cmd, "bluetooth", blocked) { dpm, admin ->
            if (blocked) {
                dpm.addUserRestriction(admin, UserManager.DISALLOW_BLUETOOTH)
            } else {
                dpm.clearUserRestriction(admin, UserManager.DISALLOW_BLUETOOTH)
            }
        }
    }

    @Suppress("NewApi")
    private fun handleDlpFactoryReset(cmd: DispatchableCommand, blocked: Boolean): DispatchOutcome {
        return dlpToggle(cmd, "factory_reset", blocked) { dpm, admin ->
            if (blocked) {
                dpm.addUserRestriction(admin, UserManager.DISALLOW_FACTORY_RESET)
            } else {
                dpm.clearUserRestriction(admin, UserManager.DISALLOW_FACTORY_RESET)
            }
        }
    }

    private inline fun dlpToggle(
        cmd: DispatchableCommand,
        policy: String,
        blocked: Boolean,
        applyPolicy: (DevicePolicyManager, android.content.ComponentName) -> Unit,
    ): DispatchOutcome {
        val dpm = dpmOrNull() ?: return DispatchOutcome.PermissionMissing(
            cmd.command_id,
            "DeviceAdmin role not granted; cannot apply DLP toggle.",
        )
        return runCatching {
            applyPolicy(dpm.mgr, dpm.admin)
            // Best-effort audit emit through the Rust core, bound to the
            // backend `command_id`; a failure here is only logged.
            runCatching {
                fr.galvavex.edrmobile.core.RustCore.auditRecordDlpChange(
                    policy,
                    blocked,
                    cmd.command_id,
                )
            }.onFailure { e ->
                Log.w(TAG, "audit emit for dlp:$policy failed: ${e.message}")
            }
            val verb = if (blocked) "blocked" else "released"
            DispatchOutcome.Success(cmd.command_id, "DLP $policy $verb.")
        }.getOrElse {
            if (it is SecurityException) {
                DispatchOutcome.PermissionMissing(cmd.command_id, it.message ?: "DPM refused dlp:$policy")
            } else {
                DispatchOutcome.Failed(cmd.command_id, it.message ?: "unknown error")
            }
        }
    }

    // ─── Heartbeat, logs and isolation handlers ────────────────────────────────────────────────

    /** Enqueue a one-off heartbeat run; ExistingWorkPolicy.REPLACE
     * replaces any forced run still pending. */
    private fun handleForceHeartbeat(cmd: DispatchableCommand): DispatchOutcome {
        return runCatching {
            val req = OneTimeWorkRequest.Builder(HeartbeatWorker::class.java).build()
            // The work name is unique, so REPLACE cancels any still-pending forced run and
            // enqueues this one. Repeated commands therefore collapse to at most one queued forced
            // run.
            WorkManager.getInstance(ctx).enqueueUniqueWork(
                FORCE_HEARTBEAT_WORK_NAME,
                ExistingWorkPolicy.REPLACE,
                req,
            )
            DispatchOutcome.Success(
                cmd.command_id,
                "Force-heartbeat enqueued (ExistingWorkPolicy.REPLACE).",
            )
        }.getOrElse {
            DispatchOutcome.Failed(cmd.command_id, "force_heartbeat enqueue failed: ${it.message}")
        }
    }

    /** Snapshot this process's logcat tail + stash it where the heartbeat
     * sender will pick it up on the next cycle. The action returns Success
     * immediately; the upload happens at the next heartbeat. */
    private fun handleCollectLogs(cmd: DispatchableCommand): DispatchOutcome {
        // A parsed value is clamped into 50..20000, so "10" becomes 50 and "999999" becomes 20000.
        // A missing or non-numeric value falls back to DEFAULT_LOG_LINES instead of being clamped.
        val maxLines = cmd.params["max_lines"]?.toIntOrNull()?.coerceIn(50, 20_000) ?: DEFAULT_LOG_LINES
        val dataDir = GalvavexApp.dataDir
        if (dataDir.isEmpty()) {
            return DispatchOutcome.Failed(
                cmd.command_id,
                "data_dir not initialized; GalvavexApp.onCreate hasn't run?",
            )
        }
        return runCatching {
            val proc = ProcessBuilder(
                "logcat", "-d", "-t", maxLines.toString(),
                "--pid=${android.os.Process.myPid()}",
            )
                .redirectErrorStream(true)
                .start()
            // The output is read to the end before waitFor. If the process were waited on first, a
            // full pipe buffer could keep logcat blocked on writing. The exit code is not checked,
            // so any output, including error text merged by redirectErrorStream, is what gets
            // stored.
            val out = try {
                proc.inputStream.bufferedReader().use { it.readText() }.also { proc.waitFor() }
            } finally {
                proc.destroy()
            }
            val outFile = File(dataDir, AGENT_LOGS_FILE)
            // .tmp + rename so a partial write never leaves the next
            // heartbeat reading a torn file.
            val tmp = File(dataDir, "$AGENT_LOGS_FILE.tmp")
            tmp.writeText(out)
            // The snapshot is written to the tmp file and then renamed over the pending file. The
            // tmp file is deleted only when the rename fails, and that case returns Failed without
            // touching the previous snapshot.
            if (!tmp.renameTo(outFile)) {
                tmp.delete()
                return DispatchOutcome.Failed(
                    cmd.command_id,
                    "failed to commit logcat snapshot to $AGENT_LOGS_FILE",
                )
            }
            DispatchOutcome.Success(
                cmd.command_id,
                "Captured $maxLines logcat lines (${out.length} bytes); next heartbeat will upload.",
            )
        }.getOrElse {
            DispatchOutcome.Failed(cmd.command_id, "collect_logs failed: ${it.message}")
        }
    }

    /** Apply (or release) network isolation.
     *
     * Routes through [RustCore.networkIsolationSet] so the audit emit
     * binds to the dispatched command_id. When the core reports no
     * change, the outcome is still Success (no-op). Any error in the
     * path collapses to Failed so the audit chain captures the failure
     * for the operator. */
    private fun handleNetworkIsolation(
        cmd: DispatchableCommand,
        engage: Boolean,
    ): DispatchOutcome {
        return runCatching {
            val result: NetworkIsolationResult =
                fr.galvavex.edrmobile.core.RustCore.networkIsolationSet(engage, cmd.command_id)
            val verb = if (engage) "engaged" else "released"
            // Both branches succeed. An already-isolated device engaging again is reported as a
            // no-op, not as an error.
            if (result.changed) {
                DispatchOutcome.Success(cmd.command_id, "Network isolation $verb.")
            } else {
                DispatchOutcome.Success(
                    cmd.command_id,
                    "Network isolation already $verb (no-op).",
                )
            }
        }.getOrElse {
            DispatchOutcome.Failed(cmd.command_id, it.message ?: "isolation toggle failed")
        }
    }

    private fun handleBlocklistEdit(cmd: DispatchableCommand): DispatchOutcome {
        // Blocklist edits are applied at the next feed pull; tagged
        // Deferred to keep the audit chain explicit.
        Log.i(TAG, "${cmd.action} ${cmd.params} — accepted but applied at next feed pull")
        // Deferred, not Success, is returned, so the backend can tell that nothing changed on the
        // device yet.
        return DispatchOutcome.Deferred(cmd.command_id, "Blocklist deltas applied at next SOC feed pull (V2 will accept inline).")
    }

    private fun handleInventoryRequest(cmd: DispatchableCommand): DispatchOutcome {
        Log.i(TAG, "${cmd.action} — V1 deferred to periodic inventory worker")
        return DispatchOutcome.Deferred(cmd.command_id, "Inventory uploads on next periodic cycle.")
    }

    private fun handleIntegrityRequest(cmd: DispatchableCommand): DispatchOutcome {
        Log.i(TAG, "${cmd.action} — V1 not implemented (Play Integrity wired in V2)")
        // Both rmm_attest and rmm_integrity_check land here and report NotImplemented, the same as
        // an unknown action.
        return DispatchOutcome.NotImplemented(cmd.command_id, cmd.action)
    }

    private data class Dpm(val mgr: DevicePolicyManager, val admin: android.content.ComponentName)

    private fun dpmOrNull(): Dpm? {
        val mgr = ctx.getSystemService(Context.DEVICE_POLICY_SERVICE) as? DevicePolicyManager
            ?: return null
        val admin = GalvavexDeviceAdminReceiver.componentName(ctx)
        /**
         * An inactive admin yields null. Every DPM handler maps that null to PermissionMissing,
         * never to Failed.
         */
        if (!mgr.isAdminActive(admin)) return null
        return Dpm(mgr, admin)
    }

    companion object {
        const val TAG = "GalvavexCommandDispatcher"
        private const val FORCE_HEARTBEAT_WORK_NAME = "fr.galvavex.edrmobile.heartbeat-force"

        /** File inside [GalvavexApp.dataDir] where collect_logs stashes
         * the snapshot. Each collect_logs overwrites it. */
        private const val AGENT_LOGS_FILE = "agent_logs_pending.txt"

        /** Default when params omit ``max_lines``. */
        private const val DEFAULT_LOG_LINES = 2_000

        /** Minimum MDM tier an action needs to succeed.
         *  Returns null when the action doesn't gate on tier. */
        internal fun actionRequiresAtLeast(action: String): String? = when (action) {
            "lock_device", "set_password_policy", "wipe_device" -> "device_admin"
            "quarantine_app", "unquarantine_app",
            "dlp_screen_capture_block", "dlp_screen_capture_release",
            "dlp_camera_block", "dlp_camera_release",
            "dlp_bluetooth_block", "dlp_bluetooth_release",
            "release_uninstall_block" -> "profile_owner"
            "dlp_usb_data_block", "dlp_usb_data_release",
            "dlp_factory_reset_block", "dlp_factory_reset_release" -> "device_owner"
            else -> null
        }

        private val TIER_RANK = mapOf(
            "none" to 0,
            "device_admin" to 1,
            "profile_owner" to 2,
            "device_owner" to 3,
            "supervised" to 3,
        )

        /**
         * Tiers missing from TIER_RANK rank as 0, so an unknown current tier satisfies only
         * actions whose needed tier is also unknown or "none". "supervised" ranks equal to
         * "device_owner" and so passes every gate. Example: current "profile_owner" (2) against
         * needed "device_admin" (1) passes, while against "device_owner" (3) it is refused.
         */
        internal fun tierSatisfies(current: String, needed: String): Boolean =
            (TIER_RANK[current] ?: 0) >= (TIER_RANK[needed] ?: 0)
    }
}
