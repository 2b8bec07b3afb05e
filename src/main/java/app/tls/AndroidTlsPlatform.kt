/*
 * Adapts TLS socket handling to Android 10 (API 29) and later. On construction it keeps only the
 * supported socket adapters from a fixed list of factories. Extension setup and protocol lookup go
 * to the first adapter that matches the socket. Certificate chain cleaning uses the Android
 * factory when it returns a cleaner, and otherwise the superclass. Cleartext checks use the system
 * network security policy.
 */
package app.tls

import android.os.Build
import android.security.NetworkSecurityPolicy
import app.sockets.AndroidCertificateChainCleanerFactory
import app.sockets.AndroidSocketAdapterFactory
import app.sockets.Jdk9SocketAdapterFactory
import app.sockets.OptionalSocketAdapterFactory
import app.sockets.ProviderSocketAdapterFactory
import app.sockets.SocketAdapter
import app.sockets.SocketAdapterFactoryWrapper
import javax.net.ssl.SSLSocket
import javax.net.ssl.X509TrustManager

class AndroidTlsPlatform() : Platform() {

    companion object {

        /**
         * Computed once; false off Android or below API 29.
         */
        val tlsSupported: Boolean = Platform.isAndroid && Build.VERSION.SDK_INT >= 29

        /**
         * Returns null when unsupported, so callers can choose another Platform.
         */
        fun buildIfSupported(): Platform? = if (tlsSupported) AndroidTlsPlatform() else null

    }

    /**
     * List order sets priority, because the first matching adapter wins. The support filter runs
     * once, for each instance.
     */
    private val providers =
        listOf(
            Jdk9SocketAdapterFactory.build(),
            SocketAdapterFactoryWrapper(
                AndroidSocketAdapterFactory.factory()
            ),
            SocketAdapterFactoryWrapper(
                ProviderSocketAdapterFactory.build()
            ),
            SocketAdapterFactoryWrapper(
                OptionalSocketAdapterFactory.build()
            )
        ).filter(SocketAdapter::isSupported)

    override fun buildCertificateChainCleaner(trustManager: X509TrustManager) =
        AndroidCertificateChainCleanerFactory.build(trustManager)
            ?: super.buildCertificateChainCleaner(trustManager)

    override fun configureTlsExtensions(
        sslSocket: SSLSocket,
        hostname: String?,
        protocols: List<*>
    ) {
        // When no adapter matches, nothing is configured and the result is Unit.
        return providers.firstOrNull {
            it.matchesSocket(sslSocket)
        }?.configureTlsExtensions(sslSocket, hostname, protocols)
            ?: Unit

    }


    override fun getSelectedProtocol(sslSocket: SSLSocket): String? {
        // Null when no adapter matches or the matched adapter reports no protocol.
        return providers.firstOrNull {
            it.matchesSocket(sslSocket)
        }?.getSelectedProtocol(sslSocket)
    }

    override fun isCleartextTrafficPermitted(hostname: String): Boolean {
        return NetworkSecurityPolicy.getInstance().isCleartextTrafficPermitted(hostname)
    }
}
