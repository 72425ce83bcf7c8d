package fr.galvavex.edrmobile.admin

import android.app.admin.DeviceAdminReceiver
import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.content.Context
import android.util.Log

/**
 * Device-admin receiver of the agent; MdmInspector and CommandDispatcher resolve the agent's admin
 * component through it.
 */
class GalvavexDeviceAdminReceiver : DeviceAdminReceiver() {

    companion object {
        private const val TAG = "GalvavexDeviceAdmin"

        fun componentName(ctx: Context): ComponentName =
            ComponentName(ctx, GalvavexDeviceAdminReceiver::class.java)

        /**
         * Clears the agent's own uninstall block. Only a device or profile owner may do it, so
         * any other tier gets false.
         */
        fun releaseUninstallBlock(ctx: Context): Boolean {
            // Without the policy service there are no owner rights either, so this returns false.
            val dpm = ctx.getSystemService(Context.DEVICE_POLICY_SERVICE) as? DevicePolicyManager
                ?: return false
            // Checked first, because setUninstallBlocked throws SecurityException for a caller
            // that is neither device nor profile owner.
            if (!dpm.isDeviceOwnerApp(ctx.packageName) && !dpm.isProfileOwnerApp(ctx.packageName)) {
                return false
            }
            // Any exception is logged and turned into false, so callers never see it thrown.
            return runCatching {
                dpm.setUninstallBlocked(componentName(ctx), ctx.packageName, false)
                true
            }.getOrElse {
                Log.w(TAG, "setUninstallBlocked failed: ${it.message}")
                false
            }
        }
    }
}
