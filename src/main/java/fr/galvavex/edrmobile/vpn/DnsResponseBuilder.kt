package fr.galvavex.edrmobile.vpn

object DnsResponseBuilder {

    // We only handle minimal DNS shapes: one question, no compression
    // pointers, no extension RRs.
    fun synthesizeNxdomain(request: ByteArray): ByteArray? {
        if (request.size < IP_HEADER_LEN + UDP_HEADER_LEN + 12) return null
        // IHL counts 32-bit words, so the low nibble times four gives the header length in bytes;
        // 5 gives 20 and the maximum 15 gives 60.
        val ihl = (request[0].toInt() and 0x0F) * 4
        // An IHL below 5 is not a valid IPv4 header; the second check keeps the UDP header and the
        // 12-byte DNS header inside the packet once options are counted.
        if (ihl < IP_HEADER_LEN || request.size < ihl + UDP_HEADER_LEN + 12) return null
        if ((request[9].toInt() and 0xFF) != 17) return null // UDP only

        val srcIp = request.copyOfRange(12, 16)
        val dstIp = request.copyOfRange(16, 20)

        val srcPort = ((request[ihl].toInt() and 0xFF) shl 8) or (request[ihl + 1].toInt() and 0xFF)
        val dstPort = ((request[ihl + 2].toInt() and 0xFF) shl 8) or (request[ihl + 3].toInt() and 0xFF)

        val dnsStart = ihl + UDP_HEADER_LEN
        val dns = request.copyOfRange(dnsStart, request.size)
        if (dns.size < 12) return null
        var i = 12
        // Walk QNAME labels.
        while (i < dns.size) {
            val len = dns[i].toInt() and 0xFF
            if (len == 0) { i += 1; break }
            // A length byte with either of the top two bits set is a pointer or reserved label
            // type, not a plain label, so the question end cannot be found by walking.
            if ((len and 0xC0) != 0) return null // compression pointer — refuse
            i += 1 + len
            // A label that runs past the end of the payload means a truncated or malformed name.
            if (i > dns.size) return null
        }
        if (i + 4 > dns.size) return null // QTYPE + QCLASS
        val questionEnd = i + 4

        // Build the DNS NXDOMAIN reply.
        val respDns = ByteArray(questionEnd)
        respDns[0] = dns[0]; respDns[1] = dns[1]          // copy ID
        // 0x81 sets QR and RD; 0x83 sets RA and RCODE 3, so the reply always claims recursion was
        // desired even if the query did not ask for it.
        respDns[2] = 0x81.toByte(); respDns[3] = 0x83.toByte() // QR=1, RD=1, RA=1, RCODE=3 (NXDOMAIN)
        respDns[4] = 0x00; respDns[5] = 0x01                // QDCOUNT=1
        respDns[6] = 0x00; respDns[7] = 0x00                // ANCOUNT=0
        respDns[8] = 0x00; respDns[9] = 0x00                // NSCOUNT=0
        respDns[10] = 0x00; respDns[11] = 0x00              // ARCOUNT=0
        // Question copied verbatim.
        dns.copyInto(respDns, 12, 12, questionEnd)

        // UDP header (swap src/dst ports).
        val udpLen = UDP_HEADER_LEN + respDns.size
        val udp = ByteArray(udpLen)
        udp[0] = (dstPort ushr 8).toByte(); udp[1] = dstPort.toByte()
        udp[2] = (srcPort ushr 8).toByte(); udp[3] = srcPort.toByte()
        udp[4] = (udpLen ushr 8).toByte(); udp[5] = udpLen.toByte()
        // udp[6..7] checksum — leave zero (RFC 768: optional for IPv4).
        respDns.copyInto(udp, UDP_HEADER_LEN)

        // IPv4 header (synthesized; no IP options).
        val totalLen = IP_HEADER_LEN + udp.size
        val ip = ByteArray(totalLen)
        ip[0] = 0x45.toByte()                      // v4, IHL=5
        ip[1] = 0x00
        ip[2] = (totalLen ushr 8).toByte(); ip[3] = totalLen.toByte()
        ip[4] = 0x00; ip[5] = 0x00                 // ID
        ip[6] = 0x40.toByte(); ip[7] = 0x00        // flags + frag-off (DF)
        ip[8] = 64                                 // TTL
        ip[9] = 17                                 // UDP
        // ip[10..11] checksum — fill after writing addrs.
        ip[12] = dstIp[0]; ip[13] = dstIp[1]; ip[14] = dstIp[2]; ip[15] = dstIp[3]
        ip[16] = srcIp[0]; ip[17] = srcIp[1]; ip[18] = srcIp[2]; ip[19] = srcIp[3]
        udp.copyInto(ip, IP_HEADER_LEN)

        // The checksum is computed over the 20 header bytes while bytes 10 and 11 are still zero,
        // as the IPv4 checksum requires.
        val cksum = ipv4HeaderChecksum(ip, IP_HEADER_LEN)
        ip[10] = (cksum ushr 8).toByte(); ip[11] = cksum.toByte()
        return ip
    }

    private fun ipv4HeaderChecksum(buf: ByteArray, headerLen: Int): Int {
        var sum = 0
        var i = 0
        // Sums big-endian 16-bit words; an odd trailing byte is padded with a zero low byte.
        while (i < headerLen - 1) {
            val word = ((buf[i].toInt() and 0xFF) shl 8) or (buf[i + 1].toInt() and 0xFF)
            sum += word
            i += 2
        }
        if (i == headerLen - 1) {
            sum += (buf[i].toInt() and 0xFF) shl 8
        }
        // Folds the carries back into the low 16 bits until none remain, giving the
        // one's-complement sum.
        while ((sum ushr 16) != 0) {
            sum = (sum and 0xFFFF) + (sum ushr 16)
        }
        return sum.inv() and 0xFFFF
    }

    private const val IP_HEADER_LEN = 20
    private const val UDP_HEADER_LEN = 8
}
