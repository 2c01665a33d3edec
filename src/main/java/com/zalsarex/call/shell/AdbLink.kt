package com.zalsarex.call.shell

import android.content.Context
import com.zalsarex.call.CallState
import io.github.muntashirakon.adb.AdbPairingRequiredException
import io.github.muntashirakon.adb.AdbStream
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/**
 * Connects to the debugging on the phone itself and runs commands there.
 */
object AdbLink {

    /**
     * Seconds to wait for the connect service before giving up.
     */
    private const val FIND_S = 8L

    /** The phone's debugging port, found once, bounded in time. */
    private fun connectPort(context: Context): Int? {
        val latch = CountDownLatch(1)
        var port: Int? = null
        // The first resolved port releases the latch. On timeout, port stays null.
        val d = AdbDiscovery(context, AdbDiscovery.CONNECT) { p ->
            port = p
            latch.countDown()
        }
        d.start()
        try {
            latch.await(FIND_S, TimeUnit.SECONDS)
        } finally {
            // Discovery is stopped even when the wait is interrupted.
            d.stop()
        }
        return port
    }

    /** Connects, or reports why it would not, also into the call log. */
    fun connect(context: Context): Boolean {
        val manager = AppAdb.get(context)
        // An existing connection is reused without running discovery again.
        if (manager.isConnected) return true
        val port = connectPort(context)
        if (port == null) {
            CallState.log(context,
                "Call recording: wireless debugging is not found (is it on, and is Wi-Fi connected?)")
            return false
        }
        return try {
            // HOST is loopback; the discovered port was already checked to belong to this phone.
            manager.connect(AppAdb.HOST, port)
            manager.isConnected
        } catch (_: AdbPairingRequiredException) {
            // The phone no longer knows this key: forget the pairing and say so.
            CallState.setPaired(context, false)
            CallState.log(context,
                "Call recording: the phone does not know this plugin's key any more: pair again")
            false
        } catch (e: Exception) {
            CallState.log(context,
                "Call recording: could not connect (${e.javaClass.simpleName} ${e.message})")
            false
        }
    }

    /** One command, its whole output, or empty when it can not be reached. */
    fun shell(context: Context, command: String): String {
        // An empty result means either no connection or a command with no output.
        if (!connect(context)) return ""
        // readText() reads until the command ends, and use() closes the stream afterwards.
        return AppAdb.get(context).openStream("shell:$command").use { stream ->
            stream.openInputStream().bufferedReader().readText().trim()
        }
    }

    /** The stream of a long-running command. */
    fun open(context: Context, command: String): AdbStream? {
        if (!connect(context)) return null
        // The caller owns this stream and must close it.
        return AppAdb.get(context).openStream("shell:$command")
    }
}
