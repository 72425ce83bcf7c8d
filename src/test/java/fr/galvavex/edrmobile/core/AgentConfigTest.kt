/*
 * Checks how AgentConfig reads and writes galvavex_config.json under a cfg folder. It also checks
 * how loadMerged overlays the managed configuration from RestrictionsManager on the disk copy.
 * Finally, it checks how saveSecure and loadSecure keep the API key in SecureKeyStore and leave a
 * "[SECURE]" sentinel in the file. Each test writes disk state with save or saveSecure, sets
 * restrictions through mdm, and reads back with one of the load calls.
 */
package fr.galvavex.edrmobile.core

import android.content.Context
import android.content.RestrictionsManager
import android.os.Bundle
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import stubs.keystore.AndroidKeyStoreStandIn

@RunWith(AndroidJUnit4::class)
class AgentConfigTest {
    private val ctx: Context = ApplicationProvider.getApplicationContext()
    private val dir = File(ctx.filesDir, "cfg").path
    private val file = File(dir, "galvavex_config.json")
    /**
     * Reference config with one pinned key and one flag set. Tests save it and compare what the
     * load calls return against it or a copy of it.
     */
    private val disk = AgentConfig(
        "https://disk.example", "edr_disk",
        listOf(PubKeyEntry("disk", "aa")), AgentFlags(send_posture_to_soc = true),
    )

    /**
     * AndroidKeyStoreStandIn.install() runs before every test, ahead of any SecureKeyStore call.
     */
    @Before
    fun setUp() {
        AndroidKeyStoreStandIn.install()
    }

    /**
     * Builds the application-restrictions Bundle by value type: strings, booleans, nested bundles,
     * and arrays of bundles stored as a parcelable array. A value of any other type is not added.
     */
    private fun mdm(vararg pairs: Pair<String, Any>) {
        val b = Bundle()
        for ((k, v) in pairs) when (v) {
            is String -> b.putString(k, v)
            is Boolean -> b.putBoolean(k, v)
            is Bundle -> b.putBundle(k, v)
            is Array<*> -> b.putParcelableArray(k, v.map { it as Bundle }.toTypedArray())
        }
        shadowOf(ctx.getSystemService(RestrictionsManager::class.java)).setApplicationRestrictions(b)
    }

    private fun bundle(vararg pairs: Pair<String, String>) =
        Bundle().apply { for ((k, v) in pairs) putString(k, v) }

    @Test
    fun loadGivesNullWithoutAReadableConfig() {
        // load returns null without throwing in four cases: an empty dir, a missing file,
        // truncated JSON, and JSON that lacks api_key.
        assertNull(AgentConfig.load(""))
        assertNull(AgentConfig.load(dir))
        file.parentFile!!.mkdirs()
        file.writeText("{\"server_url\": \"https://x\", ")
        assertNull(AgentConfig.load(dir))
        file.writeText("{\"server_url\": \"https://x\"}") // api_key missing
        assertNull(AgentConfig.load(dir))
    }

    @Test
    fun saveThenLoadGivesTheSameConfig() {
        // After save, no galvavex_config.json.tmp is left beside the file. A second save replaces
        // the stored key.
        AgentConfig.save(dir, disk)
        assertEquals(disk, AgentConfig.load(dir))
        assertFalse(File(dir, "galvavex_config.json.tmp").exists())
        AgentConfig.save(dir, disk.copy(api_key = "edr_new"))
        assertEquals("edr_new", AgentConfig.load(dir)!!.api_key)
    }

    @Test
    fun mdmUrlKeyPubkeysWinAndFlagsAreOred() {
        AgentConfig.save(dir, disk)
        mdm(
            "server_url" to "https://mdm.example", "api_key" to "edr_mdm", "tenant_hint" to "acme",
            "flags" to Bundle().apply {
                putBoolean("send_posture_to_soc", false); putBoolean("send_inventory_to_soc", true)
            },
            "feed_pubkeys" to arrayOf(
                bundle("key_id" to "k1", "public_key_hex" to "01"),
                bundle("key_id" to "k2", "public_key_hex" to "02"),
            ),
        )
        assertEquals(
            AgentConfig(
                "https://mdm.example", "edr_mdm",
                listOf(PubKeyEntry("k1", "01"), PubKeyEntry("k2", "02")),
                AgentFlags(send_posture_to_soc = true, send_inventory_to_soc = true),
            ),
            AgentConfig.loadMerged(ctx, dir),
        )
    }

    @Test
    fun mdmFallsBackToDiskAndBlankOrEmptyMdmIsIgnored() {
        // No MDM at all, then an empty bundle: the disk config as is.
        assertNull(AgentConfig.loadMerged(ctx, dir))
        AgentConfig.save(dir, disk)
        assertEquals(disk, AgentConfig.loadMerged(ctx, dir))
        mdm()
        assertEquals(disk, AgentConfig.loadMerged(ctx, dir))

        // MDM gives only the key: URL, pubkeys and flags come from disk.
        mdm("api_key" to "edr_mdm")
        assertEquals(disk.copy(api_key = "edr_mdm"), AgentConfig.loadMerged(ctx, dir))

        // A blank MDM URL makes the merge blank: MDM is ignored.
        mdm("server_url" to " ", "api_key" to "edr_mdm", "flags" to Bundle().apply {
            putBoolean("send_audit_log_to_soc", true)
        })
        // The flags in that rejected bundle are dropped as well, so send_audit_log_to_soc stays as
        // it is on disk.
        assertEquals(disk, AgentConfig.loadMerged(ctx, dir))

        // Without a disk config, MDM alone must give both URL and key.
        file.delete()
        mdm("server_url" to "https://mdm.example")
        assertNull(AgentConfig.loadMerged(ctx, dir))
        mdm("server_url" to "https://mdm.example", "api_key" to "edr_mdm")
        // MDM alone gives a config with the default pubkeys and flags.
        assertEquals(AgentConfig("https://mdm.example", "edr_mdm"), AgentConfig.loadMerged(ctx, dir))
    }

    @Test
    fun saveSecureKeepsTheKeyOutOfTheFile() {
        SecureKeyStore.clearAll(ctx)
        // saveSecure writes the sentinel in place of the key, and both loadSecure and loadMerged
        // resolve it from SecureKeyStore. An MDM URL still overrides the disk URL on top of the
        // stored key.
        AgentConfig.saveSecure(ctx, dir, disk)
        val json = file.readText()
        assertTrue(json.contains("\"[SECURE]\""))
        assertFalse(json.contains("edr_disk"))
        assertEquals(disk, AgentConfig.loadSecure(ctx, dir))
        assertEquals(disk, AgentConfig.loadMerged(ctx, dir))
        mdm("server_url" to "https://mdm.example")
        assertEquals(disk.copy(server_url = "https://mdm.example"), AgentConfig.loadMerged(ctx, dir))

        // The sentinel without a stored key gives no config.
        SecureKeyStore.clearAll(ctx)
        assertNull(AgentConfig.loadSecure(ctx, dir))
        // A folder with no config file also gives null.
        assertNull(AgentConfig.loadSecure(ctx, File(dir, "none").path))
    }

    @Test
    fun clearTextKeyIsMigratedOnce() {
        SecureKeyStore.clearAll(ctx)
        // save writes the key in clear. The first loadSecure moves it into SecureKeyStore and
        // rewrites the file with the sentinel, and a second loadSecure still returns the same
        // config.
        AgentConfig.save(dir, disk)
        assertEquals(disk, AgentConfig.loadSecure(ctx, dir))
        assertTrue(file.readText().contains("\"[SECURE]\""))
        assertEquals("edr_disk", SecureKeyStore.readApiKey(ctx))
        assertEquals(disk, AgentConfig.loadSecure(ctx, dir))

        // A stored key is never replaced by a later clear-text one: the file stays as written.
        AgentConfig.save(dir, disk.copy(api_key = "edr_other"))
        // loadSecure returns the clear-text key from the file, while the store keeps the first
        // key.
        assertEquals("edr_other", AgentConfig.loadSecure(ctx, dir)!!.api_key)
        assertTrue(file.readText().contains("edr_other"))
        assertEquals("edr_disk", SecureKeyStore.readApiKey(ctx))
    }
}
