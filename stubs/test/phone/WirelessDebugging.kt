// Stand-in for the phone's wireless debugging (adbd), a device: a connect service and, while the
// pairing dialog is open, a pairing service, both on loopback and published to the plugin through
// ShadowPhoneNsd. It speaks the plain protocol of stubs/main/io/github/muntashirakon/adb: it pairs
// on the shown code only, takes connections from paired certificates only, and its shell runs
// `pm grant` (granted to the app under Robolectric) and `app_process` (the named class's main, its
// standard output sent to the stream).
package phone

import android.app.Application
import io.github.muntashirakon.adb.AbsAdbConnectionManager.Companion.OK
import io.github.muntashirakon.adb.AbsAdbConnectionManager.Companion.UNPAIRED
import java.io.Closeable
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.OutputStream
import java.io.PrintStream
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.util.Collections
import kotlin.concurrent.thread
import kotlin.random.Random
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

class WirelessDebugging : Closeable {

    private val paired = Collections.synchronizedSet(HashSet<String>())
    private val sockets = Collections.synchronizedList(ArrayList<Closeable>())
    private val connect = listen(pairing = false)
    @Volatile private var pairing: ServerSocket? = null
    @Volatile private var code: String? = null

    val connectPort: Int get() = connect.localPort
    val pairingPort: Int? get() = pairing?.localPort

    init {
        current = this
    }

    /** Opens the "pair with code" dialog; returns the 6-digit code that it shows. */
    fun openPairing(): String {
        pairing = listen(pairing = true)
        return "%06d".format(Random.nextInt(1_000_000)).also { code = it }
    }

    private fun listen(pairing: Boolean): ServerSocket {
        val server = ServerSocket(0, 50, InetAddress.getLoopbackAddress())
        sockets += server
        thread(isDaemon = true) {
            while (true) {
                val s = runCatching { server.accept() }.getOrNull() ?: break
                sockets += s
                thread(isDaemon = true) { runCatching { serve(s, pairing) }; s.close() }
            }
        }
        return server
    }

    private fun serve(s: Socket, pairing: Boolean) {
        val input = DataInputStream(s.getInputStream())
        val out = DataOutputStream(s.getOutputStream())
        val op = input.readUTF()
        val cert = ByteArray(input.readInt()).also { input.readFully(it) }.joinToString(",")
        val arg = input.readUTF()
        when {
            op == "pair" && pairing -> {
                val right = arg == code
                if (right) paired += cert
                out.writeUTF(if (right) OK else "Wrong pairing code")
            }
            op == "pair" -> out.writeUTF("Not a pairing service")
            cert !in paired -> out.writeUTF(UNPAIRED)
            op == "connect" -> {
                out.writeUTF(OK)
                input.read() // held open until the phone or the plugin closes it
            }
            else -> {
                out.writeUTF(OK)
                out.flush()
                shell(arg.removePrefix("shell:"), s.getOutputStream())
            }
        }
    }

    private fun shell(command: String, out: OutputStream) {
        val words = command.split(' ')
        val app = RuntimeEnvironment.getApplication() as Application
        when {
            // Grants any permission name to this app's package without checking that the package
            // requests it or that it is grantable. The phone's pm grant refuses both of those
            // cases.
            words.take(2) == listOf("pm", "grant") && words.size == 4 ->
                if (words[2] == app.packageName) shadowOf(app).grantPermissions(words[3])
                else out.write("Exception occurred while executing 'grant': Unknown package: ${words[2]}\n".toByteArray())
            "app_process" in words -> {
                // app_process <dir> <class> <args>
                val at = words.indexOf("app_process")
                // Runs main inside this JVM on the serving thread and ignores the class-path word,
                // whereas the phone starts a new process. System.out is swapped for the whole JVM
                // meanwhile, so output printed by any thread goes into the stream.
                val main = Class.forName(words[at + 2]).getMethod("main", Array<String>::class.java)
                val before = System.out
                System.setOut(PrintStream(out))
                try {
                    main.invoke(null, words.drop(at + 3).toTypedArray())
                } finally {
                    System.setOut(before)
                }
            }
            else -> out.write("/system/bin/sh: ${words[0]}: inaccessible or not found\n".toByteArray())
        }
    }

    /** Turns wireless debugging off: every service and connection closes. */
    override fun close() {
        current = null
        synchronized(sockets) { sockets.forEach { runCatching { it.close() } } }
    }

    companion object {
        /** The phone's debugging while it is on. */
        @Volatile var current: WirelessDebugging? = null
    }
}
