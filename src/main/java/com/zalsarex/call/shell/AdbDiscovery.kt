/*
 * Watches DNS-SD for services of the given type, resolves each one found, and passes its port to
 * the callback only when the resolved host is a loopback address or an address on one of this
 * device's network interfaces. The active listener is kept in a field so that stop can cancel it.
 * start begins with stop, so only one discovery runs per instance. The callback can fire several
 * times, once for each matching service that resolves.
 */
package com.zalsarex.call.shell

import android.content.Context
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import java.net.InetAddress
import java.net.NetworkInterface

/**
 * Finds the phone's wireless debugging services through Android's network
 * service discovery and reports the port of each one that belongs to this phone.
 */
class AdbDiscovery(
    context: Context,
    private val type: String,
    private val found: (port: Int) -> Unit,
) {
    private val nsd = context.applicationContext.getSystemService(NsdManager::class.java)
    private var listener: NsdManager.DiscoveryListener? = null

    fun start() {
        // Cancels any earlier discovery first, so repeated starts do not pile up listeners.
        stop()
        val l = object : NsdManager.DiscoveryListener {
            override fun onDiscoveryStarted(serviceType: String) {}
            override fun onDiscoveryStopped(serviceType: String) {}
            override fun onStartDiscoveryFailed(serviceType: String, errorCode: Int) {}
            override fun onStopDiscoveryFailed(serviceType: String, errorCode: Int) {}
            override fun onServiceLost(serviceInfo: NsdServiceInfo) {}

            override fun onServiceFound(serviceInfo: NsdServiceInfo) {
                nsd.resolveService(serviceInfo, object : NsdManager.ResolveListener {
                    // Only a resolved service has a host and port. A failed resolve, handled
                    // below, reports nothing.
                    override fun onServiceResolved(info: NsdServiceInfo) {
                        // Only services running on this phone itself count.
                        if (mine(info.host)) found(info.port)
                    }
                    override fun onResolveFailed(info: NsdServiceInfo, errorCode: Int) {}
                })
            }
        }
        listener = l
        nsd.discoverServices(type, NsdManager.PROTOCOL_DNS_SD, l)
    }

    private fun mine(host: InetAddress?): Boolean {
        if (host == null) return false
        if (host.isLoopbackAddress) return true
        // Checks every address of every interface, so a service advertised on the phone's Wi-Fi
        // address also counts as this phone's own.
        return NetworkInterface.getNetworkInterfaces().asSequence()
            .flatMap { it.inetAddresses.asSequence() }
            .any { it == host }
    }

    fun stop() {
        // runCatching ignores whatever stopServiceDiscovery throws, so stop can be called at any
        // time, even twice.
        listener?.let { runCatching { nsd.stopServiceDiscovery(it) } }
        listener = null
    }

    companion object {
        const val CONNECT = "_adb-tls-connect._tcp"
        const val PAIRING = "_adb-tls-pairing._tcp"
    }
}
