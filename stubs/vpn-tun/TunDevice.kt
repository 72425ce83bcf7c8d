// A plain stand-in of the TUN device that VpnService.Builder.establish() opens on a phone, for
// tests and runs under Robolectric, which has none. establish() hands the VPN service one end of a
// connected pair of TCP sockets on 127.0.0.1; the other end is the system's side, where the packets
// apps send enter, when a route the service added covers their destination, and the packets the
// service writes come out. Closing the service's end resets
// the pair, which ends a read blocked on it, as the TUN going away does. Registered in
// src/test/resources/robolectric.properties.
package stubs.tun

import android.net.VpnService
import android.os.ParcelFileDescriptor
import java.io.DataInputStream
import java.io.FileDescriptor
import java.math.BigInteger
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Socket
import java.net.SocketTimeoutException
import java.net.StandardSocketOptions
import java.nio.channels.ServerSocketChannel
import java.nio.channels.SocketChannel
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowVpnService
import sun.misc.Unsafe

@Implements(VpnService.Builder::class)
class ShadowVpnServiceBuilder {
    @RealObject
    private lateinit var builder: VpnService.Builder
    private val routes = mutableListOf<Pair<InetAddress, Int>>()

    // The String forms parse with Android's InetAddress.parseNumericAddress, which the JDK lacks.
    @Implementation
    protected fun addAddress(address: String, prefixLength: Int): VpnService.Builder =
        builder.addAddress(InetAddress.getByName(address), prefixLength)

    @Implementation
    protected fun addRoute(address: String, prefixLength: Int): VpnService.Builder {
        val net = InetAddress.getByName(address)
        routes += net to prefixLength
        return builder.addRoute(net, prefixLength)
    }

    @Implementation
    protected fun addDnsServer(address: String): VpnService.Builder = builder.addDnsServer(InetAddress.getByName(address))

    @Implementation
    protected fun establish(): ParcelFileDescriptor = TunDevice(routes).also { TunDevice.last = it }.serviceEnd
}

/** protect() for datagram sockets too: nothing is routed into this TUN, so every socket stays outside it. */
@Implements(VpnService::class)
class ShadowTunVpnService : ShadowVpnService() {
    @Implementation
    protected fun protect(socket: DatagramSocket): Boolean = true
}

class TunDevice(private val routes: List<Pair<InetAddress, Int>> = emptyList()) {
    private val system: Socket
    private val service: SocketChannel

    init {
        val loopback = InetAddress.getLoopbackAddress()
        val server = ServerSocketChannel.open().bind(InetSocketAddress(loopback, 0))
        try {
            system = Socket(loopback, (server.localAddress as InetSocketAddress).port)
            service = server.accept()
        } finally {
            server.close()
        }
        system.tcpNoDelay = true
        service.setOption(StandardSocketOptions.TCP_NODELAY, true)
    }

    @Volatile
    var closed = false
        private set

    /** What the service reads and writes: the socket's descriptor (an invalid one for the base class). */
    val serviceEnd: ParcelFileDescriptor = object : ParcelFileDescriptor(FileDescriptor()) {
        override fun getFileDescriptor(): FileDescriptor = descriptorOf(service)
        override fun close() {
            if (closed) return
            closed = true
            system.setSoLinger(true, 0)
            system.close()
            service.close()
        }
    }

    /** An IPv4 packet an app sends: it enters the tunnel only when a route covers its destination. */
    fun send(packet: ByteArray): Boolean {
        val dst = BigInteger(1, packet.copyOfRange(16, 20))
        val routed = routes.any { (net, bits) -> BigInteger(1, net.address).shiftRight(32 - bits) == dst.shiftRight(32 - bits) }
        if (routed) system.getOutputStream().write(packet)
        return routed
    }

    /** The next IPv4 packet the service writes, or null when none comes within [timeoutMs]. */
    fun receive(timeoutMs: Int = 5000): ByteArray? {
        system.soTimeout = timeoutMs
        val input = DataInputStream(system.getInputStream())
        return try {
            val head = ByteArray(4).also { input.readFully(it) }
            val total = ((head[2].toInt() and 0xFF) shl 8) or (head[3].toInt() and 0xFF)
            head + ByteArray(total - 4).also { input.readFully(it) }
        } catch (_: SocketTimeoutException) {
            null
        }
    }

    companion object {
        /** The TUN the last establish() opened. */
        @Volatile
        var last: TunDevice? = null

        // The JDK keeps a channel's descriptor private; Unsafe reads it without opening java.base.
        private fun descriptorOf(channel: SocketChannel): FileDescriptor {
            val unsafe = Unsafe::class.java.getDeclaredField("theUnsafe")
                .apply { isAccessible = true }.get(null) as Unsafe
            val field = channel.javaClass.getDeclaredField("fd")
            return unsafe.getObject(channel, unsafe.objectFieldOffset(field)) as FileDescriptor
        }
    }
}
