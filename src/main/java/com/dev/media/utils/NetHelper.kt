/*
 * Finds the device's own IPv4 address and checks or picks local ports by briefly binding sockets
 * and closing them again.
 */
package com.dev.media.utils

import java.net.DatagramSocket
import java.net.Inet4Address
import java.net.NetworkInterface
import java.net.ServerSocket

object NetHelper {

    /**
     * The first IPv4 address of an interface that is up and not loopback, else 127.0.0.1.
     */
    val localIpAddress: String
        get() = try {
            NetworkInterface.getNetworkInterfaces()?.toList().orEmpty()
                .filter { it.isUp && !it.isLoopback }
                .flatMap { it.inetAddresses.toList() }
                .firstOrNull { it is Inet4Address }?.hostAddress
        } catch (e: Exception) {
            null
        } ?: "127.0.0.1"

    /**
     * Binding port 0 lets the system choose an unused UDP port; the socket is closed before the
     * number is returned.
     */
    fun getFreePort(): Int = DatagramSocket(0).use { it.localPort }

    /**
     * Any transport other than "TCP" (in any case) is tested as UDP; any failure to bind counts as
     * not available.
     */
    fun isPortAvailable(port: Int, transport: String): Boolean = try {
        if (transport.equals("TCP", true)) ServerSocket(port).close() else DatagramSocket(port).close()
        true
    } catch (e: Exception) {
        false
    }
}
