// Stand-in for libadb-android's AdbStream (not served here): one command's output on its own socket.
package io.github.muntashirakon.adb

import java.io.Closeable
import java.io.InputStream
import java.net.Socket

/**
 * Read side only; libadb-android's AdbStream can also be written to.
 */
class AdbStream(private val socket: Socket) : Closeable {

    fun openInputStream(): InputStream = socket.getInputStream()

    override fun close() = socket.close()
}
