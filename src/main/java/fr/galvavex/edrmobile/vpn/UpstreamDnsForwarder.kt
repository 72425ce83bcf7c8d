package fr.galvavex.edrmobile.vpn

import android.content.Context
import android.net.VpnService
import android.util.Log
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress

/**
 * Forwards DNS UDP packets to an upstream resolver via a `DatagramSocket`
 * bound with `VpnService.protect()` to bypass the tun.
 *
 * Reads the query from the packet bytes, sends it to the upstream
 * server (`8.8.8.8:53` by default, else the [KEY_UPSTREAM_DNS] setting, see [fromSettings]),
 * reads the reply and repackages it into an IP+UDP response addressed back at the original source.
 */
class UpstreamDnsForwarder(
    private val vpn: VpnService,
    private val upstreamServer: InetAddress = InetAddress.getByName("8.8.8.8"),
    private val upstreamPort: Int = 53,
) {

    /**
     * Synchronously forward the DNS query and return the response IP
     * packet (or null on failure). The original packet must be IPv4/UDP.
     */
    fun forward(request: ByteArray): ByteArray? {
        // 28 bytes is the minimum IPv4 header (20) plus the UDP header (8); anything shorter
        // cannot hold a UDP datagram.
        if (request.size < 28) return null
        val ihl = (request[0].toInt() and 0x0F) * 4
        // Besides the headers, at least the 12-byte DNS header must follow, so a packet with an
        // IP-options header of ihl 24 needs 44 bytes.
        if (request.size < ihl + 8 + 12) return null
        val dnsStart = ihl + 8
        val dnsBytes = request.copyOfRange(dnsStart, request.size)

        val responseBytes = sendAndReceive(dnsBytes) ?: return null
        return wrap(request, responseBytes)
    }

    private fun sendAndReceive(query: ByteArray): ByteArray? {
        val socket = DatagramSocket()
        // Without protect() the upstream send would be routed back into the tun and loop through
        // this service.
        if (!vpn.protect(socket)) {
            Log.w(TAG, "VpnService.protect() returned false; dropping query")
            socket.close()
            return null
        }
        return try {
            socket.soTimeout = SOCKET_TIMEOUT_MS
            val outPacket = DatagramPacket(query, query.size, upstreamServer, upstreamPort)
            socket.send(outPacket)
            val buf = ByteArray(MAX_DNS_RESPONSE)
            val inPacket = DatagramPacket(buf, buf.size)
            // Blocks for at most SOCKET_TIMEOUT_MS; a timeout throws and the query is dropped as
            // null.
            socket.receive(inPacket)
            // Trim to the bytes actually received so the UDP length matches the reply, not the
            // 4096-byte buffer.
            buf.copyOfRange(0, inPacket.length)
        } catch (e: Throwable) {
            Log.w(TAG, "upstream forward failed: ${e.message}")
            null
        } finally {
            socket.close()
        }
    }

    private fun wrap(originalRequest: ByteArray, dnsResponse: ByteArray): ByteArray {
        val ihl = (originalRequest[0].toInt() and 0x0F) * 4
        val srcIp = originalRequest.copyOfRange(12, 16)
        val dstIp = originalRequest.copyOfRange(16, 20)
        val srcPort = ((originalRequest[ihl].toInt() and 0xFF) shl 8) or
            (originalRequest[ihl + 1].toInt() and 0xFF)
        val dstPort = ((originalRequest[ihl + 2].toInt() and 0xFF) shl 8) or
            (originalRequest[ihl + 3].toInt() and 0xFF)

        val udpLen = 8 + dnsResponse.size
        val udp = ByteArray(udpLen)
        // Ports and addresses are swapped so the reply goes from the resolver's address back to
        // the querying app.
        udp[0] = (dstPort shr 8).toByte()
        udp[1] = (dstPort and 0xFF).toByte()
        udp[2] = (srcPort shr 8).toByte()
        udp[3] = (srcPort and 0xFF).toByte()
        udp[4] = (udpLen shr 8).toByte()
        udp[5] = (udpLen and 0xFF).toByte()
        System.arraycopy(dnsResponse, 0, udp, 8, dnsResponse.size)

        val totalLen = 20 + udp.size
        val ip = ByteArray(totalLen)
        // Version 4 with a 5-word header: the reply never carries IP options, whatever the request
        // had.
        ip[0] = 0x45
        ip[1] = 0
        ip[2] = (totalLen shr 8).toByte()
        ip[3] = (totalLen and 0xFF).toByte()
        // Sets Don't Fragment; identification stays zero.
        ip[6] = 0x40
        ip[8] = 64
        ip[9] = 17
        System.arraycopy(dstIp, 0, ip, 12, 4)
        System.arraycopy(srcIp, 0, ip, 16, 4)

        // Header checksum: 16-bit ones'-complement sum of the 20 header bytes, skipping the
        // checksum field at 10..11.
        var sum = 0
        var i = 0
        while (i < 20) {
            if (i != 10) {
                sum += ((ip[i].toInt() and 0xFF) shl 8) or (ip[i + 1].toInt() and 0xFF)
            }
            i += 2
        }
        // Fold carries back into the low 16 bits, e.g. 0x1_2345 becomes 0x2346.
        while ((sum shr 16) != 0) sum = (sum and 0xFFFF) + (sum shr 16)
        val cs = sum.inv() and 0xFFFF
        ip[10] = (cs shr 8).toByte()
        ip[11] = (cs and 0xFF).toByte()

        System.arraycopy(udp, 0, ip, 20, udp.size)
        return ip
    }

    companion object {
        /** The app's settings file and the upstream resolver's key in it: `"ip"` or `"ip:port"`. */
        const val SETTINGS = "galvavex_settings"
        const val KEY_UPSTREAM_DNS = "upstream_dns"

        /** A forwarder to the resolver the settings name, else to the default one. */
        fun fromSettings(vpn: VpnService): UpstreamDnsForwarder {
            val setting = vpn.getSharedPreferences(SETTINGS, Context.MODE_PRIVATE)
                .getString(KEY_UPSTREAM_DNS, null)?.trim()
            if (setting.isNullOrEmpty()) return UpstreamDnsForwarder(vpn)
            return UpstreamDnsForwarder(
                vpn,
                InetAddress.getByName(setting.substringBefore(':')),
                setting.substringAfter(':', "53").toIntOrNull() ?: 53,
            )
        }

        private const val TAG = "GalvavexUpstreamDns"
        private const val MAX_DNS_RESPONSE = 4096
        private const val SOCKET_TIMEOUT_MS = 5000
    }
}
