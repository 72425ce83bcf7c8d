/*
 * Exercises RustCore's signed feed loaders with feeds built in the test and signed by a fresh
 * Ed25519 key pinned as soc-1. Each apply call checks the feed type and signature against the
 * pinned keys and reports a trust level. It either applies the feed or throws RustCoreError, and a
 * rejected feed leaves the previous blocklist in force. The blocklist is process-global, so it is
 * emptied after each test. The other feeds are applied to a TemporaryFolder passed as dataDir and
 * read back by their lookup calls.
 */
package fr.galvavex.edrmobile.core

import androidx.test.ext.junit.runners.AndroidJUnit4
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.Signature
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class RustCoreFeedsTest {
    @get:Rule
    val tmp = TemporaryFolder()

    private val soc = ed25519()
    /**
     * An Ed25519 public key's X.509 encoding ends with the 32 raw key bytes, so the last 32 bytes,
     * hex-encoded, form the pinned key.
     */
    private val pinned = listOf(PubKeyEntry("soc-1", hex(soc.public.encoded.takeLast(32).toByteArray())))

    @After
    fun clearBlocklist() {
        RustCore.setBlocklist(emptyList())
    }

    private fun ed25519(): KeyPair = KeyPairGenerator.getInstance("Ed25519").generateKeyPair()

    /**
     * Lowercase hex, two digits per byte; a negative Byte is formatted as its unsigned value.
     */
    private fun hex(bytes: ByteArray) = bytes.joinToString("") { "%02x".format(it) }

    /** The feed as the SOC publishes it, its payload signed by [by] (unsigned when null). */
    private fun feed(type: String, version: Long, entries: String, by: KeyPair? = soc): String {
        // Only this payload string is signed, so the signature covers the entries but not
        // feed_type, version or key_id.
        val payload = """{"entries":$entries}"""
        return buildJsonObject {
            put("feed_type", type)
            put("version", version)
            put("payload", payload)
            put("key_id", "soc-1")
            if (by != null) {
                val sig = Signature.getInstance("Ed25519").run {
                    initSign(by.private)
                    update(payload.toByteArray())
                    sign()
                }
                put("signature", hex(sig))
            }
        }.toString()
    }

    /**
     * Returns the RustCoreError message so callers can check which check refused the feed. If
     * apply returns normally, the test fails.
     */
    private fun rejected(apply: () -> Unit): String = try {
        apply()
        fail("the feed should have been rejected")
        ""
    } catch (e: RustCoreError) {
        e.message!!
    }

    @Test
    fun signedFeedTrustAndRejections() {
        val rules = """[{"pattern":"bad.example.com","action":"block","category":"malware"}]"""
        val published = feed("blocklist", 4, rules)
        // The verified feed loads 1 rule at version 4, and that rule also matches a subdomain.
        assertEquals(SetBlocklistSignedResult(1, 4, "verified"), RustCore.setBlocklistSigned(published, pinned))
        assertEquals("block", RustCore.classifyDomain("www.bad.example.com").action)

        // Editing the payload text breaks the signature, and a feed signed by another key fails
        // the same way. A correctly signed feed of another type is refused on feed_type.
        val tampered = published.replace("bad.example.com", "ok.example.com")
        assertTrue(rejected { RustCore.setBlocklistSigned(tampered, pinned) }.contains("signature"))
        val foreign = feed("blocklist", 5, "[]", by = ed25519())
        assertTrue(rejected { RustCore.setBlocklistSigned(foreign, pinned) }.contains("signature"))
        val wrongType = feed("ioc_hashes", 5, "[]")
        assertTrue(rejected { RustCore.setBlocklistSigned(wrongType, pinned) }.contains("feed_type"))
        // A rejected feed leaves the applied rules as they were.
        assertEquals("block", RustCore.classifyDomain("bad.example.com").action)

        // With no pinned keys, the foreign feed is accepted as unverified. Its empty list replaces
        // the rules, so the earlier block is gone.
        assertEquals(SetBlocklistSignedResult(0, 5, "unverified"), RustCore.setBlocklistSigned(foreign, emptyList()))
        assertEquals("allow", RustCore.classifyDomain("bad.example.com").action)

        val dir = tmp.newFolder("strict").absolutePath
        val unsigned = feed("ioc_hashes", 1, "[]", by = null)
        // An unsigned feed is accepted as unverified in the default mode and rejected when the
        // mode argument is strict.
        assertEquals("unverified", RustCore.iocsApplySigned(unsigned, pinned, dataDir = dir).trust)
        assertTrue(rejected { RustCore.iocsApplySigned(unsigned, pinned, "strict", dir) }.contains("strict"))
    }

    @Test
    fun lookupsReadTheAppliedFeeds() {
        val dir = tmp.newFolder("feeds").absolutePath
        // The IOC hash is published in uppercase and then matched in lowercase and in mixed case,
        // so lookups ignore hex case.
        val hash = "AB".repeat(32)
        assertNull(RustCore.iocsMatch(dir, hash))
        val iocs = """[{"sha256":"$hash","package_name":"com.example.spy","source":"soc","category":"stalkerware","first_seen":"2025-01-02"}]"""
        assertEquals(IocsApplyResult(1, 2, "verified"), RustCore.iocsApplySigned(feed("ioc_hashes", 2, iocs), pinned, dataDir = dir))
        val ioc = IocMatch("soc", "stalkerware", "2025-01-02")
        assertEquals(ioc, RustCore.iocsMatch(dir, hash.lowercase()))
        assertEquals(ioc, RustCore.iocsMatch(dir, "aB".repeat(32)))
        assertNull(RustCore.iocsMatch(dir, "cd".repeat(32)))

        // The IP feed holds a CIDR range. An IPv4 address inside it matches and reports the
        // pattern; the IPv6 loopback does not match.
        val ips = """[{"pattern":"127.0.0.0/8","source":"soc","category":"c2","first_seen":"2025-01-03"}]"""
        RustCore.ipBlocklistApplySigned(feed("ip_blocklist", 3, ips), pinned, dataDir = dir)
        assertEquals(IpBlocklistMatch("soc", "c2", "2025-01-03", "127.0.0.0/8"), RustCore.ipBlocklistMatch(dir, "127.0.0.1"))
        assertNull(RustCore.ipBlocklistMatch(dir, "::1"))

        // Both entries are for one package. A lookup with version_code 3 gets the versioned entry,
        // while another version or no version falls back to the entry without version_code. An
        // unknown package gives null.
        val reputation = """[
            {"package_name":"com.example.game","verdict":"caution","risk_score":20,"sources":["soc"]},
            {"package_name":"com.example.game","version_code":3,"verdict":"dangerous","risk_score":90,"sources":["soc","av"]}]"""
        assertEquals(2, RustCore.reputationApplySigned(feed("app_reputation", 7, reputation), pinned, dataDir = dir).loaded)
        assertEquals(ReputationVerdict("dangerous", 90, listOf("soc", "av")), RustCore.reputationLookup(dir, "com.example.game", 3))
        assertEquals("caution", RustCore.reputationLookup(dir, "com.example.game", 4)?.verdict)
        assertEquals("caution", RustCore.reputationLookup(dir, "com.example.game")?.verdict)
        assertNull(RustCore.reputationLookup(dir, "com.example.other", 3))

        // CVE lookup matches on both platform and OS version. Android 14 hits only the first
        // entry, even though the iOS entry also lists 14. Android 13 gives a result with matched
        // false and its other fields at their defaults.
        val cves = """[
            {"cve_id":"CVE-2024-0001","severity":"high","cvss":8.1,"platform":"android","os_versions":["14","15"]},
            {"cve_id":"CVE-2024-0002","severity":"critical","platform":"ios","os_versions":["14"]}]"""
        RustCore.cveApplySigned(feed("cve", 1, cves), pinned, dataDir = dir)
        val hits = RustCore.cveLookup(dir, "android", "14")
        assertTrue(hits.matched)
        assertEquals(listOf("CVE-2024-0001"), hits.cves.map { it.cve_id })
        assertEquals(8.1f, hits.cves.single().cvss)
        assertEquals(CveLookupResult(matched = false), RustCore.cveLookup(dir, "android", "13"))
    }
}
