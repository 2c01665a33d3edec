// Stand-in for libadb-android's AbsAdbConnectionManager, which no registry here serves. It speaks a
// plain protocol of its own over TCP to the phone's stand-in (stubs/test/phone), with no TLS or
// SPAKE2: each socket opens with an operation and this side's certificate (DER).
package io.github.muntashirakon.adb

import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.IOException
import java.net.InetSocketAddress
import java.net.Socket
import java.security.PrivateKey
import java.security.cert.Certificate
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread

abstract class AbsAdbConnectionManager {

    private var api = 0
    private var timeoutMs = 10_000
    @Volatile private var link: Socket? = null

    abstract fun getPrivateKey(): PrivateKey
    abstract fun getCertificate(): Certificate
    abstract fun getDeviceName(): String

    fun setApi(api: Int) {
        this.api = api
    }

    fun setTimeout(timeout: Long, unit: TimeUnit) {
        timeoutMs = unit.toMillis(timeout).toInt()
    }

    val isConnected: Boolean get() = link != null

    /** Opens a socket for [op] and returns it with the phone's answer. */
    private fun hello(host: String, port: Int, op: String, arg: String): Pair<Socket, String> {
        val socket = Socket()
        socket.connect(InetSocketAddress(host, port), timeoutMs)
        val out = DataOutputStream(socket.getOutputStream())
        out.writeUTF(op)
        // Only these certificate bytes identify this side. getPrivateKey is never called, whereas
        // libadb-android signs with that key during authentication.
        getCertificate().encoded.let { out.writeInt(it.size); out.write(it) }
        out.writeUTF(arg)
        out.flush()
        return socket to DataInputStream(socket.getInputStream()).readUTF()
    }

    fun pair(host: String, port: Int, pairingCode: String): Boolean {
        val (socket, answer) = hello(host, port, "pair", pairingCode)
        socket.close()
        if (answer != OK) throw IOException(answer)
        return true
    }

    /** Connects; the connection lasts until the phone closes it. */
    fun connect(host: String, port: Int): Boolean {
        val (socket, answer) = hello(host, port, "connect", "${getDeviceName()} api $api")
        if (answer != OK) {
            socket.close()
            throw if (answer == UNPAIRED) AdbPairingRequiredException() else IOException(answer)
        }
        link = socket
        thread(isDaemon = true, name = "adb-link") {
            runCatching { socket.getInputStream().read() }
            link = null
            socket.close()
        }
        return true
    }

    /** A stream of [destination] ("shell:<command>") on its own socket. */
    fun openStream(destination: String): AdbStream {
        val s = checkNotNull(link) { "not connected" }
        val (socket, answer) = hello(s.inetAddress.hostAddress!!, s.port, "open", destination)
        if (answer != OK) {
            socket.close()
            throw IOException(answer)
        }
        return AdbStream(socket)
    }

    companion object {
        const val OK = "OK"
        const val UNPAIRED = "UNPAIRED"
    }
}
