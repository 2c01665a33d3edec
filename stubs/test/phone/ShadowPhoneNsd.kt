// Stand-in for the phone's network service discovery: reports the services of WirelessDebugging
// on 127.0.0.1 to the plugin (named in robolectric.properties).
package phone

import android.net.Network
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import com.zalsarex.call.shell.AdbDiscovery
import java.net.InetAddress
import java.util.concurrent.Executor
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowNsdManager

@Implements(NsdManager::class)
class ShadowPhoneNsd : ShadowNsdManager() {

    @Implementation
    override fun discoverServices(
        serviceType: String, protocolType: Int, network: Network?, executor: Executor,
        listener: NsdManager.DiscoveryListener,
    ) {
        super.discoverServices(serviceType, protocolType, network, executor, listener)
        val phone = WirelessDebugging.current ?: return
        val port = if (serviceType == AdbDiscovery.CONNECT) phone.connectPort else phone.pairingPort
        if (port != null) executor.execute {
            listener.onServiceFound(NsdServiceInfo().apply {
                serviceName = "adb-phone"
                this.serviceType = serviceType
                this.port = port
            })
        }
    }

    @Implementation
    override fun resolveService(serviceInfo: NsdServiceInfo, listener: NsdManager.ResolveListener) {
        // Resolves every service to loopback at once, on the caller's thread, and never calls
        // onResolveFailed, which Android does when resolution fails.
        serviceInfo.host = InetAddress.getByName("127.0.0.1")
        listener.onServiceResolved(serviceInfo)
    }
}
