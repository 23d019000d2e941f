package com.obnemex.app

import android.net.VpnService
import android.os.ParcelFileDescriptor
import java.io.File
import java.net.InetAddress
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.RuntimeEnvironment
import org.robolectric.util.ReflectionHelpers

/**
 * Robolectric's VPN manager is a null stand-in, so establish() would give no TUN. This shadow hands out a file
 * descriptor as the system does once VPN consent is given, and keeps the builder for the tests to read its app lists.
 * The String forms of the address calls use an Android-only parser; they go through the InetAddress forms here.
 * The app lists check that a package is installed through the system's package service, here the app's
 * PackageManager; the rules on the two lists stay the framework's.
 */
@Implements(VpnService.Builder::class)
class ShadowVpnBuilder {
    @RealObject
    private lateinit var builder: VpnService.Builder

    @Implementation
    fun addAddress(address: String, prefixLength: Int): VpnService.Builder = builder.addAddress(InetAddress.getByName(address), prefixLength)

    @Implementation
    fun addRoute(address: String, prefixLength: Int): VpnService.Builder = builder.addRoute(InetAddress.getByName(address), prefixLength)

    @Implementation
    fun addDnsServer(address: String): VpnService.Builder = builder.addDnsServer(InetAddress.getByName(address))

    @Implementation
    protected fun verifyApp(packageName: String) {
        RuntimeEnvironment.getApplication().packageManager.getApplicationInfo(packageName, 0)
    }

    @Implementation
    fun establish(): ParcelFileDescriptor {
        last = builder
        // Robolectric reads a descriptor's number by reflection into java.io, which this JVM closes; the TUN's
        // number is only handed on to the tunnel library, so a fixed one stands in.
        return object : ParcelFileDescriptor(ParcelFileDescriptor.open(File.createTempFile("tun", null), MODE_READ_WRITE)) {
            override fun getFd(): Int = 64
        }
    }

    companion object {
        @JvmStatic
        var last: VpnService.Builder? = null

        /** The allowed or disallowed package list of the last established builder. */
        fun apps(field: String): List<String> =
            ReflectionHelpers.getField<Any>(ReflectionHelpers.getField<Any>(last, "mConfig"), field) as List<String>? ?: emptyList()
    }
}
