/*
 * Runs the VPN service over a fake tun device and LocalResolver to check the DNS filter end to
 * end. Before starting the service, the test points the upstream DNS setting at the resolver and
 * installs a blocklist in RustCore. It then writes queries with tun.send and reads replies with
 * tun.receive. cleanUp closes the resolver and empties the blocklist, which stays in RustCore
 * across tests.
 */
package fr.galvavex.edrmobile.vpn

import android.content.Context
import android.content.Intent
import androidx.test.ext.junit.runners.AndroidJUnit4
import fr.galvavex.edrmobile.app
import fr.galvavex.edrmobile.core.BlocklistRule
import fr.galvavex.edrmobile.core.RustCore
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import stubs.tun.TunDevice

@RunWith(AndroidJUnit4::class)
class NetworkFilterTest {
    /**
     * A fresh resolver per test instance; its port becomes the upstream DNS setting.
     */
    private val resolver = LocalResolver()

    @After
    fun cleanUp() {
        resolver.close()
        RustCore.setBlocklist(emptyList())
    }

    @Test
    fun blockedQueriesGetNxdomainOthersTheResolversAnswerAndStopEndsTheService() {
        // commit() writes synchronously, so the setting is stored before the service starts.
        app.getSharedPreferences(UpstreamDnsForwarder.SETTINGS, Context.MODE_PRIVATE).edit()
            .putString(UpstreamDnsForwarder.KEY_UPSTREAM_DNS, "127.0.0.1:${resolver.port}").commit()
        RustCore.setBlocklist(listOf(BlocklistRule("phishing.example", "block", "phishing")))
        val service = Robolectric.buildService(GalvavexVpnService::class.java, Intent(GalvavexVpnService.ACTION_START))
            .create().startCommand(0, 1)
        assertTrue(GalvavexVpnService.active.value)
        // TunDevice.last is the device opened by the service's start.
        val tun = TunDevice.last!!

        val blockedQuery = LocalResolver.query(0x1234, "login.phishing.example")
        tun.send(blockedQuery)
        val blocked = tun.receive()!!
        // Skips the 20-byte IPv4 and 8-byte UDP headers to reach the reply's DNS message.
        val dns = blocked.copyOfRange(28, blocked.size)
        // Masking with 0xFF stops sign extension, so a byte such as 0x80 adds 128, not a negative
        // value.
        assertEquals(0x1234, ((dns[0].toInt() and 0xFF) shl 8) or (dns[1].toInt() and 0xFF))
        assertEquals(3, dns[3].toInt() and 0x0F) // NXDOMAIN
        assertEquals("login.phishing.example", LocalResolver.qname(dns))
        // Offsets 20-21 are the query's UDP source port and 22-23 the reply's destination port.
        assertArrayEquals(blockedQuery.copyOfRange(20, 22), blocked.copyOfRange(22, 24)) // back to the asking port
        // The blocked name never reaches the resolver: the answer came from the filter alone.
        assertTrue(resolver.asked.isEmpty())

        tun.send(LocalResolver.query(0x4321, "docs.example.org"))
        val answered = tun.receive()!!
        assertEquals(listOf("docs.example.org"), resolver.asked)
        // The tunnel reply carries the resolver's DNS message byte for byte.
        assertArrayEquals(resolver.replies.single(), answered.copyOfRange(28, answered.size))
        // Only the DNS server's address is routed into the tunnel: a packet to any other address goes around it.
        assertFalse(tun.send(LocalResolver.query(0x5555, "docs.example.org").apply { this[16] = 93; this[19] = 34 }))

        // ACTION_STOP on the running service stops it, clears active and closes the tunnel.
        service.withIntent(Intent(GalvavexVpnService.ACTION_STOP)).startCommand(0, 2)
        assertTrue(shadowOf(service.get()).isStoppedBySelf)
        assertFalse(GalvavexVpnService.active.value)
        assertTrue(tun.closed)
    }
}
