/*
 * Checks MdmInspector's tier and provider detection against admins registered on the shadow
 * DevicePolicyManager. The tier counts only enrolments of the agent's own admin component and
 * reports the strongest one set. The provider is derived from the active admins present,
 * independently of the tier.
 */
package fr.galvavex.edrmobile.core

import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.content.Context
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import fr.galvavex.edrmobile.admin.GalvavexDeviceAdminReceiver
import fr.galvavex.edrmobile.core.MdmInspector.Snapshot
import fr.galvavex.edrmobile.core.MdmInspector.Tier
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

@RunWith(AndroidJUnit4::class)
class MdmInspectorTest {
    private val ctx: Context = ApplicationProvider.getApplicationContext()
    private val dpm = shadowOf(ctx.getSystemService(DevicePolicyManager::class.java))
    private val ours = GalvavexDeviceAdminReceiver.componentName(ctx)

    @Test
    fun tierIsTheStrongestVerifiedEnrolment() {
        // With no active admin, the tier is NONE and there is no provider.
        assertEquals(Snapshot(Tier.NONE, null), MdmInspector.snapshot(ctx))
        dpm.setActiveAdmin(ours)
        // Our own admin is no known DPC: the provider is "manual".
        assertEquals(Snapshot(Tier.DEVICE_ADMIN, "manual"), MdmInspector.snapshot(ctx))
        // Adding profile owner and then device owner raises the tier each time, because the
        // strongest enrolment wins.
        dpm.setProfileOwner(ours)
        assertEquals(Tier.PROFILE_OWNER, MdmInspector.detectTier(ctx))
        dpm.setDeviceOwner(ours)
        assertEquals(Tier.DEVICE_OWNER, MdmInspector.detectTier(ctx))
    }

    @Test
    fun providerComesFromTheActiveAdmins() {
        // Another app's admin gives a provider but never our tier.
        dpm.setActiveAdmin(ComponentName("com.example.mdm", "com.example.mdm.Admin"))
        assertEquals(Snapshot(Tier.NONE, "manual"), MdmInspector.snapshot(ctx))
        dpm.setActiveAdmin(ours)
        // With both the agent's admin and a recognised DPC package active, the tier comes from
        // ours and the provider name from the other package.
        dpm.setActiveAdmin(ComponentName("com.microsoft.intune", "com.microsoft.intune.Admin"))
        assertEquals(Snapshot(Tier.DEVICE_ADMIN, "intune"), MdmInspector.snapshot(ctx))
    }
}
