/*
 * Answers DNS queries on a loopback UDP port for the VPN tests, and builds the raw IPv4/UDP query
 * packets those tests write into the tunnel. A daemon thread receives each query and records its
 * name in asked. It then builds a reply keeping the query's header and question plus one answer,
 * records it in replies and sends it to the sender. close() ends the loop by making receive throw.
 * The parsers expect the question right after the 12-byte header with no name compression.
 */
package fr.galvavex.edrmobile.vpn

import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.concurrent.thread

/** A tiny DNS resolver on 127.0.0.1: answers every A query with 127.0.0.1 (TTL 60). */
class LocalResolver : AutoCloseable {
    /**
     * Port 0 on loopback: the system picks a free port, read through port.
     */
    private val socket = DatagramSocket(0, InetAddress.getLoopbackAddress())
    val port: Int get() = socket.localPort
    /** The names asked, and the replies sent, in order. */
    val asked = CopyOnWriteArrayList<String>()
    /**
     * Copy-on-write lists let the test thread read what the resolver thread appends without
     * locking.
     */
    val replies = CopyOnWriteArrayList<ByteArray>()

    init {
        thread(isDaemon = true, name = "LocalResolver") {
            // One buffer is reused for every query; copyOf(p.length) trims it so leftovers from a
            // longer earlier query are not parsed.
            val buf = ByteArray(512)
            while (!socket.isClosed) {
                val p = DatagramPacket(buf, buf.size)
                // Closing the socket makes receive throw, which ends the loop and the thread.
                try { socket.receive(p) } catch (_: Exception) { break }
                val query = buf.copyOf(p.length)
                val qEnd = questionEnd(query)
                asked += qname(query)
                // Copying up to qEnd keeps the query's ID and question, so the asker can match the
                // reply.
                val reply = query.copyOf(qEnd) + byteArrayOf(
                    0xC0.toByte(), 12, 0, 1, 0, 1, 0, 0, 0, 60, 0, 4, 127, 0, 0, 1,
                )
                reply[2] = 0x81.toByte(); reply[3] = 0x80.toByte() // response, no error
                reply[7] = 1                                         // ANCOUNT = 1
                replies += reply
                socket.send(DatagramPacket(reply, reply.size, p.socketAddress))
            }
        }
    }

    override fun close() = socket.close()

    companion object {
        // Skips the length-prefixed labels from offset 12 to the zero byte, then 5 more for that
        // byte plus type and class. For a.bc: lengths at 12 and 14, zero at 17, result 22.
        private fun questionEnd(dns: ByteArray): Int {
            var i = 12
            while (dns[i].toInt() != 0) i += 1 + dns[i]
            return i + 5
        }

        /** The question's name of a DNS message. */
        fun qname(dns: ByteArray): String {
            val labels = mutableListOf<String>()
            var i = 12
            while (dns[i].toInt() != 0) {
                // Builds each label from its length byte and the bytes after it, with the platform
                // charset, enough for the ASCII names used here.
                labels += String(dns, i + 1, dns[i].toInt())
                i += 1 + dns[i]
            }
            return labels.joinToString(".")
        }

        /** An IPv4/UDP packet from 127.0.0.1:40000 to the VPN's DNS server 10.0.7.2:53 asking [name]'s A record. */
        fun query(id: Int, name: String): ByteArray {
            // Each dot-separated label becomes its length byte then its bytes, e.g.
            // docs.example.org gives 4 docs 7 example 3 org, followed by the terminator, type and
            // class.
            val question = name.split('.').flatMap { listOf(it.length.toByte()) + it.toByteArray().toList() } +
                listOf<Byte>(0, 0, 1, 0, 1)
            // The query ID goes big-endian into the first two header bytes.
            val dns = byteArrayOf((id shr 8).toByte(), id.toByte(), 1, 0, 0, 1, 0, 0, 0, 0, 0, 0) +
                question.toByteArray()
            // UDP length is its 8-byte header plus the DNS message; total adds the 20-byte IPv4
            // header, so the DNS message starts at offset 28, which NetworkFilterTest relies on.
            val udpLen = 8 + dns.size
            val total = 20 + udpLen
            // The source and destination addresses are the last eight bytes of this header,
            // offsets 12 to 19 of the packet.
            val ip = byteArrayOf(
                0x45, 0, (total shr 8).toByte(), total.toByte(), 0, 0, 0x40, 0, 64, 17, 0, 0,
                127, 0, 0, 1, 10, 0, 7, 2,
            )
            // Source port 40000 and destination port 53, big-endian, then the UDP length.
            val udp = byteArrayOf(
                (40000 shr 8).toByte(), 40000.toByte(), 0, 53, (udpLen shr 8).toByte(), udpLen.toByte(), 0, 0,
            )
            return ip + udp + dns
        }
    }
}
