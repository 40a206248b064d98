/*
 * Android VPN service that turns start intents into a connection attempt and manages the threads
 * that move packets once a tunnel is up. onStartCommand does one of three things: it tears down
 * for DISCONNECT or CANCEL, starts a ServerPingTask thread per server for PROTECT, or otherwise
 * starts a VpnTunnelTask thread. The public startTunnel spawns sender and receiver threads over
 * the tun descriptor and DatagramChannel, and onTunnelError reports a failed connect. Two
 * AtomicReferences hold the current connection thread and the tunnel triple, so each replacement
 * interrupts what it displaced. Status reaches the foreground notification by posting string
 * resource IDs to a main-looper handler.
 */
package com.torvilin.quickvpn

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Intent
import android.content.pm.PackageManager
import android.net.VpnService
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.os.ParcelFileDescriptor
import android.util.Log
import androidx.core.app.NotificationCompat
import app.notification.NotificationCompatHelper
import app.vpn.PackageVersionUtil
import app.vpn.PacketForwarder
import app.vpn.ServerPingTask
import app.vpn.TunnelListener
import app.vpn.TunnelReadTask
import app.vpn.VpnManager
import app.vpn.VpnTunnelTask
import java.io.IOException
import java.nio.Buffer
import java.nio.ByteBuffer
import java.nio.channels.DatagramChannel
import java.util.concurrent.atomic.AtomicReference
import kotlin.concurrent.thread

class QuickVpnService : VpnService(), Handler.Callback {
    private val TAG = QuickVpnService::class.java.simpleName

    /**
     * Any thread can post here. Each message's what is a string resource ID, which handleMessage
     * turns into a notification on the main thread.
     */
    private val handler = Handler(Looper.getMainLooper(), this)

    /**
     * Holds the latest VpnTunnelTask thread. stopVpn interrupts it but leaves the reference set.
     */
    private val connectionThread = AtomicReference<Thread>()

    /**
     * Sender thread, receiver thread and tun descriptor of the active tunnel, kept together so
     * they are interrupted and closed as one unit.
     */
    private val tunnelThreads =
        AtomicReference<Triple<Thread, Thread, ParcelFileDescriptor>>()

    /**
     * Assigned only in startTunnel, which is why DISCONNECT checks isInitialized before writing to
     * it.
     */
    private lateinit var tunnel: DatagramChannel

    private fun startVpn() {

        handler.sendEmptyMessage(R.string.connecting)
        // The task gets this service, the selected server index, the constant 8000 and the version
        // code as eight bytes.
        val thread = Thread(VpnTunnelTask(this, selectedServerIndex, 8000, getVersionCodeBytes()), "QuickVpnThread")
        setConnectionThread(thread)
        thread.start()
    }

    private val selectedServerIndex: Int
        get() {
            return VpnManager.instance.selectedServerIndex
        }

    private fun getVersionCodeBytes(): ByteArray {
        val code: Long

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
            @Suppress("DEPRECATION")
            val pInfo = packageManager.getPackageInfo(packageName, 0)
            @Suppress("DEPRECATION")
            code = pInfo.versionCode.toLong()
        } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            val pInfo = packageManager.getPackageInfo(packageName, 0)
            code = PackageVersionUtil.getVersionCode(pInfo)
        } else {
            val pInfo =
                packageManager.getPackageInfo(
                    packageName, PackageManager.PackageInfoFlags.of(0)
                )
            code = PackageVersionUtil.getVersionCode(pInfo)
        }

        // Big-endian encoding, most significant byte first; code 258 gives six zero bytes followed
        // by 0x01 and 0x02.
        return byteArrayOf(
            (code ushr 56 and 0x00FF).toByte(),
            (code ushr 48 and 0x00FF).toByte(),
            (code ushr 40 and 0x00FF).toByte(),
            (code ushr 32 and 0x00FF).toByte(),
            (code ushr 24 and 0x00FF).toByte(),
            (code ushr 16 and 0x00FF).toByte(),
            (code ushr 8 and 0x00FF).toByte(),
            (code and 0x00FF).toByte(),
        )
    }

    private fun createNotificationChannel(channelId: String) {
        val notificationManager =
            getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        // Channels exist only from API 26, so on older releases nothing is created. The call runs
        // on every status update.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel = NotificationChannel(
                channelId, "QuickVpn Service", NotificationManager.IMPORTANCE_HIGH
            )
            NotificationCompatHelper.createChannel(notificationManager, channel)
        }
    }

    override fun onDestroy() {
        Log.d(TAG, "onDestroy()")
    }

    override fun onStartCommand(
        intent: Intent?, flags: Int, startId: Int
    ): Int {
        Log.d(
            TAG,
            "onStartCommand() with Intent: " + intent?.action + ", flags: " + flags + ", startId: " + startId
        )
        // A null intent, such as on a sticky restart, or any action not listed below, leaves start
        // true and begins a new connection.
        var start = true
        if (intent != null) {
            if (intent.action == "com.torvilin.quickvpn.DISCONNECT" || intent.action == "com.torvilin.quickvpn.CANCEL") {
                if (intent.action == "com.torvilin.quickvpn.DISCONNECT") {
                    // The disconnect byte must go out before stopVpn interrupts the threads and
                    // closes the tun descriptor.
                    if (this::tunnel.isInitialized) {
                        sendDisconnectSignal()
                    }
                    stopVpn()
                    VpnManager.instance.onDisconnected(this)
                } else {
                    stopVpn()
                    VpnManager.instance.onConnectCanceled(this)
                }
                // After an explicit stop, START_NOT_STICKY keeps the system from recreating the
                // service.
                return START_NOT_STICKY
            } else if (intent.action == "com.torvilin.quickvpn.PROTECT") {
                // PROTECT only pings each server and starts no tunnel, yet still returns
                // START_STICKY.
                start = false
                for (server in VpnManager.instance.servers) {
                    val thread = Thread(ServerPingTask(this, server))
                    thread.start()
                }
            }
        }
        if (start) {
            startVpn()
        }
        return START_STICKY
    }

    private fun sendDisconnectSignal() {
        // The write runs on its own thread, which keeps socket I/O off the calling thread. The
        // join still makes the caller wait until the write finishes or fails.
        thread(name = "Disconnect") {
            if (tunnel.isConnected) {
                // Writes a single byte of value -1; flip sets the limit to 1 and the position to
                // 0, so exactly that byte is sent.
                val buffer = ByteBuffer.allocate(1).put(-1)
                (buffer as Buffer).flip()
                try {
                    tunnel.write(buffer)
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        }.join()
    }

    private fun stopVpn() {
        // References are not cleared, so a later start or stop may see these threads again;
        // interruptThread skips them once they have ended.
        val prevConnectionThread = connectionThread.get()
        if (prevConnectionThread != null) {
            interruptThread(prevConnectionThread)
        }

        val prevTunnelThreads = tunnelThreads.get()
        if (prevTunnelThreads != null) {
            interruptThreads(prevTunnelThreads.first, prevTunnelThreads.second)
            prevTunnelThreads.third.close()
        }

        // The notification is removed along with the foreground state; the boolean overload is the
        // form used below API 33.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            stopForeground(STOP_FOREGROUND_REMOVE)
        } else {
            stopForeground(true)
        }
    }

    /**
     * getAndSet returns the displaced triple in the same step that installs the new one. The
     * displaced triple's threads are then interrupted and its descriptor closed, and a close
     * failure is only logged.
     */
    private fun replaceTunnelThreads(threads: Triple<Thread, Thread, ParcelFileDescriptor>) {
        if (tunnelThreads.get() != null) {
            val (sender, receiver, tun) = tunnelThreads.getAndSet(threads)
            interruptThreads(sender, receiver)
            try {
                tun.close()
            } catch (e: IOException) {
                Log.e(TAG, "Closing VPN interface", e)
            }
        } else {
            tunnelThreads.set(threads)
        }
    }

    /**
     * Same swap pattern as replaceTunnelThreads: the previous connection thread is interrupted
     * once it is replaced.
     */
    private fun setConnectionThread(thread: Thread) {
        if (connectionThread.get() != null) {
            val prevConnectionThread = connectionThread.getAndSet(thread)
            interruptThread(prevConnectionThread)
        } else {
            connectionThread.set(thread)
        }
    }

    private fun interruptThread(thread: Thread) {
        // Threads that have already ended are skipped, so interrupting the same thread on a later
        // teardown has no effect.
        if (thread.isAlive) {
            thread.interrupt()
        }
    }

    private fun interruptThreads(sender: Thread, receiver: Thread) {
        interruptThread(sender)
        interruptThread(receiver)
    }

    /**
     * Shows a notification message in the status bar.
     *
     * @param statusMsg the string resource ID describing the current VPN status
     */
    private fun showStatusNotification(statusMsg: Int) {
        val channelId = "quick_vpn_channel"
        createNotificationChannel(channelId)
        // Tapping the notification opens MainActivity.
        val communicateToActivityIntent = Intent(this, MainActivity::class.java)

        val pendingIntent: PendingIntent
        // From API 31 a PendingIntent must declare its mutability, so FLAG_IMMUTABLE is added only
        // there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            pendingIntent = PendingIntent.getActivity(
                this,
                0,
                communicateToActivityIntent,
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
            )
        } else {
            pendingIntent = PendingIntent.getActivity(
                this,
                0,
                communicateToActivityIntent,
                PendingIntent.FLAG_UPDATE_CURRENT
            )
        }

        val selectedServerIndex = VpnManager.instance.selectedServerIndex
        val selectedServer = VpnManager.instance.servers[selectedServerIndex]
        val location = selectedServer.location


        // Only the connected and connecting strings take the server location as a format argument;
        // any other ID is shown as is.
        val statusText = when (statusMsg) {
            R.string.connected, R.string.connecting -> getString(statusMsg, location)
            else -> getString(statusMsg)
        }

        val notification = NotificationCompat.Builder(this, channelId)
            .setSmallIcon(R.drawable.ic_stat_name)
            .setContentTitle(getString(R.string.app_name))
            .setContentText(statusText)
            .setContentIntent(pendingIntent)
            .build()
        // Every update reuses ID 1, so it replaces the single foreground notification rather than
        // adding another.
        startForeground(1, notification)
    }

    override fun onCreate() {
        Log.d(TAG, "onCreate() is called.")
    }

    override fun handleMessage(msg: Message): Boolean {
        showStatusNotification(msg.what)
        return true
    }

    /**
     * Called when VPN permission is revoked; this tears down like a disconnect but sends no
     * disconnect byte.
     */
    override fun onRevoke() {
        Log.d(TAG, "onRevoke()")
        stopVpn()
        VpnManager.instance.onDisconnected(this@QuickVpnService)
    }

    fun startTunnel(tunInterface: ParcelFileDescriptor, tunnel: DatagramChannel) {
        // Stored so that a later DISCONNECT intent can write its byte on this channel.
        this.tunnel = tunnel
        handler.sendEmptyMessage(R.string.connected)
        // Sender and receiver share the tun descriptor and channel. Either thread's listener, on
        // error, stops the whole VPN and reports a disconnect.
        val sender = Thread(PacketForwarder(tunInterface, tunnel, object : TunnelListener {
            override fun onError(e: Exception) {
                e.printStackTrace()
                stopVpn()
                VpnManager.instance.onDisconnected(this@QuickVpnService)
            }
        }), "Sender")
        sender.start()

        val receiver =
            Thread(TunnelReadTask(tunInterface, tunnel, object : TunnelListener {
                override fun onError(e: Exception) {
                    e.printStackTrace()
                    stopVpn()
                    VpnManager.instance.onDisconnected(this@QuickVpnService)
                }

            }), "Receiver")
        receiver.start()

        // Registered after both threads start; replacing a previous triple interrupts its threads
        // and closes its descriptor.
        replaceTunnelThreads(Triple(sender, receiver, tunInterface))
        VpnManager.instance.onConnected(this)
    }

    /**
     * Drops the foreground notification and reports a failed connect. It neither interrupts
     * threads nor closes any descriptor.
     */
    fun onTunnelError(e: Exception) {
        Log.d(TAG, e.toString(), e)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            stopForeground(STOP_FOREGROUND_REMOVE)
        } else {
            stopForeground(true)
        }
        VpnManager.instance.onConnectFailed(this)
    }
}
