package fr.galvavex.edrmobile.vpn

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.net.VpnService
import android.os.Build
import android.os.ParcelFileDescriptor
import android.util.Log
import androidx.core.app.NotificationCompat
import fr.galvavex.edrmobile.MainActivity
import fr.galvavex.edrmobile.R
import fr.galvavex.edrmobile.core.RustCore
import java.io.FileInputStream
import java.io.FileOutputStream
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

//   - Reads IP packets from the TUN and asks the Rust core what to do with
//     the queried domain (block / alert / allow).
//   - Synthesizes NXDOMAIN on block (RFC 1035 §4.1.1).
//   - Forwards alert and allow queries through UpstreamDnsForwarder.
class GalvavexVpnService : VpnService() {

    /**
     * Claimed and cleared with getAndSet, so a repeated start or stop does nothing; the reader
     * loop polls it to know when to exit.
     */
    private val running = AtomicBoolean(false)
    /**
     * The reader thread receives its own descriptor as a parameter rather than reading this field.
     */
    @Volatile
    private var tun: ParcelFileDescriptor? = null
    private var workerThread: Thread? = null
    /**
     * Set in onCreate, before any onStartCommand, so handlePacket can use it directly.
     */
    private lateinit var forwarder: UpstreamDnsForwarder

    override fun onCreate() {
        super.onCreate()
        forwarder = UpstreamDnsForwarder.fromSettings(this)
        ensureNotificationChannel()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        when (intent?.action) {
            ACTION_START -> startVpn()
            ACTION_STOP  -> { stopVpn(); stopSelf() }
        }
        // START_STICKY lets the system recreate the service with a null intent; that matches no
        // action, so the VPN stays down until ACTION_START arrives.
        return START_STICKY
    }

    override fun onDestroy() {
        stopVpn()
        super.onDestroy()
    }

    private fun startVpn() {
        // Checking and claiming in one atomic step stops two quick starts from both building an
        // interface.
        if (running.getAndSet(true)) {
            Log.i(TAG, "already running, ignoring start")
            return
        }

        // Only the /32 route to the DNS address enters the TUN, so all other traffic bypasses it.
        val builder = Builder()
            .setSession(SESSION_NAME)
            .addAddress("10.0.7.1", 24)
            .addRoute("10.0.7.2", 32)
            .addDnsServer("10.0.7.2")
            .setMtu(MTU)

        // Keep our own package's traffic out of the TUN; failures are only
        // logged.
        try {
            builder.addDisallowedApplication(packageName)
        } catch (t: Throwable) {
            Log.w(TAG, "addDisallowedApplication failed for $packageName", t)
        }

        // Tap-on-Settings-entry action.
        builder.setConfigureIntent(
            PendingIntent.getActivity(
                this,
                0,
                Intent(this, MainActivity::class.java),
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
            )
        )

        // On either failure, running is reset so that a later ACTION_START can try again.
        val fd = try {
            builder.establish()
        } catch (t: Throwable) {
            Log.e(TAG, "VpnService.establish failed", t)
            running.set(false)
            stopSelf()
            return
        }
        if (fd == null) {
            Log.e(TAG, "VpnService.establish returned null — VPN permission revoked?")
            running.set(false)
            stopSelf()
            return
        }
        tun = fd

        val notif = buildNotification()
        // startProtection launches this service with startForegroundService, so startForeground
        // must be reached on the success path.
        startForeground(
            FG_NOTIFICATION_ID,
            notif,
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE)
                ServiceInfo.FOREGROUND_SERVICE_TYPE_CONNECTED_DEVICE
            else 0
        )

        // The reader thread is a daemon. stopVpn() clears `running` and
        // closes the FD, which ends the loop.
        workerThread = Thread({ tunReadLoop(fd) }, "GalvavexVpnReader").apply {
            isDaemon = true
            start()
        }
        // Set only after the TUN and the reader exist, so observers never see true for a
        // half-built VPN.
        _active.value = true
        Log.i(TAG, "VPN started")
    }

    private fun stopVpn() {
        if (!running.getAndSet(false)) return
        // Closing the descriptor is what ends a read blocked in the reader thread; interrupting
        // the thread alone would not unblock it.
        try { tun?.close() } catch (_: Throwable) {}
        tun = null
        try { workerThread?.interrupt() } catch (_: Throwable) {}
        workerThread = null
        try { stopForeground(STOP_FOREGROUND_REMOVE) } catch (_: Throwable) {}
        _active.value = false
        Log.i(TAG, "VPN stopped")
    }

    // ---- packet pump ----

    private fun tunReadLoop(tun: ParcelFileDescriptor) {
        // Both streams share the TUN descriptor: reads yield packets from apps, and writes inject
        // reply packets back to them.
        val input = FileInputStream(tun.fileDescriptor)
        val output = FileOutputStream(tun.fileDescriptor)
        val readBuf = ByteArray(MTU)
        while (running.get() && !Thread.currentThread().isInterrupted) {
            // After stopVpn closes the descriptor, the read throws; the warning is logged only
            // while running is still true, so a normal stop stays quiet.
            val n = try { input.read(readBuf) } catch (t: Throwable) {
                if (running.get()) Log.w(TAG, "tun read failed: ${t.message}")
                break
            }
            if (n <= 0) {
                // Nothing read. Short sleep to avoid busy-spinning.
                Thread.sleep(5)
                continue
            }
            // Each read returns one IP packet.
            val pkt = readBuf.copyOf(n)
            // Replies are computed on this thread, so a slow upstream forward delays reading the
            // next packet.
            val reply = handlePacket(pkt)
            // When reply is null, nothing is written and the query goes unanswered.
            if (reply != null) {
                try { output.write(reply) } catch (t: Throwable) {
                    Log.w(TAG, "tun write failed: ${t.message}")
                }
            }
        }
        Log.i(TAG, "tun read loop ended")
    }

    private fun handlePacket(packet: ByteArray): ByteArray? {
        val cls = try {
            RustCore.classifyPacket(packet)
        } catch (t: Throwable) {
            // Classifier failed: the packet is dropped.
            Log.w(TAG, "classifyPacket threw: ${t.message}")
            return null
        }
        // Example: "block" yields an NXDOMAIN reply with the addresses and ports swapped; "alert",
        // "allow" or any unknown string falls through to the forwarder.
        return when (cls.action) {
            "block" -> {
                Log.i(TAG, "BLOCK ${cls.domain} (${cls.matched_pattern})")
                DnsResponseBuilder.synthesizeNxdomain(packet)
            }
            "alert" -> {
                // Alerts are logged, then forwarded like allowed queries.
                Log.i(TAG, "ALERT ${cls.domain} (${cls.matched_pattern})")
                forwarder.forward(packet)
            }
            else -> forwarder.forward(packet)
        }
    }

    // ---- notification plumbing ----

    private fun ensureNotificationChannel() {
        val nm = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        // IMPORTANCE_LOW shows the ongoing notification without sound.
        val ch = NotificationChannel(
            CHANNEL_ID,
            "Network protection",
            NotificationManager.IMPORTANCE_LOW,
        ).apply {
            description = "Persistent indicator while the GalvaVex VPN is active."
            setShowBadge(false)
        }
        nm.createNotificationChannel(ch)
    }

    private fun buildNotification(): Notification {
        val tapIntent = PendingIntent.getActivity(
            this,
            0,
            Intent(this, MainActivity::class.java),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        // Tapping Stop sends ACTION_STOP to onStartCommand, which tears down the VPN and then
        // calls stopSelf.
        val stopIntent = PendingIntent.getService(
            this,
            1,
            Intent(this, GalvavexVpnService::class.java).setAction(ACTION_STOP),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        return NotificationCompat.Builder(this, CHANNEL_ID)
            .setContentTitle(getString(R.string.app_name))
            .setContentText(getString(R.string.vpn_active_message))
            .setSmallIcon(android.R.drawable.ic_lock_lock)
            .setContentIntent(tapIntent)
            .addAction(
                android.R.drawable.ic_menu_close_clear_cancel,
                getString(R.string.vpn_action_stop),
                stopIntent,
            )
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .build()
    }

    companion object {
        private const val TAG = "GalvavexVpnService"
        private const val SESSION_NAME = "GalvaVex"
        private const val CHANNEL_ID = "galvavex_vpn"
        private const val FG_NOTIFICATION_ID = 7401
        private const val MTU = 1500

        const val ACTION_START = "fr.galvavex.edrmobile.vpn.START"
        const val ACTION_STOP  = "fr.galvavex.edrmobile.vpn.STOP"

        /**
         * Kept in the companion, so the state outlives a single service instance and the UI can
         * observe it without binding.
         */
        private val _active = MutableStateFlow(false)

        /** True while the filter runs: from the TUN's start to its stop. */
        val active: StateFlow<Boolean> = _active.asStateFlow()

        /**
         * When establish fails, startVpn calls stopSelf rather than startForeground.
         */
        fun startProtection(ctx: Context) {
            val intent = Intent(ctx, GalvavexVpnService::class.java).setAction(ACTION_START)
            ctx.startForegroundService(intent)
        }

        /**
         * Plain startService is enough here, because stopping needs no foreground promotion.
         */
        fun stopProtection(ctx: Context) {
            ctx.startService(
                Intent(ctx, GalvavexVpnService::class.java).setAction(ACTION_STOP)
            )
        }
    }
}
