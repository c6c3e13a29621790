/*
 * Builds a TLS SSLContext from a TlsConfig. An optional key store yields key managers and the
 * trust store yields trust managers, and both are passed to SSLContext.init. Each store is loaded
 * from its file using a password read from a password file.
 */
package com.aerospike.connect.tls

import com.aerospike.connect.io.readPassword
import com.aerospike.connect.tls.config.KeyStoreConfig
import com.aerospike.connect.tls.config.TlsConfig
import java.io.FileInputStream
import java.security.KeyStore
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManager
import javax.net.ssl.TrustManagerFactory

object TlsContextLoader {

    fun createSSLContext(tlsConfig: TlsConfig): SSLContext {
        // Without a key store, the key managers are null, which SSLContext.init accepts.
        val keyManagers = tlsConfig.keyStore?.let { createKeyManagerFactory(it).keyManagers }
        val trustManagers = createTrustManagerFactory(tlsConfig.trustStore).trustManagers

        // Use the default source of randomness.
        val secureRandom = null
        return SSLContext.getInstance("TLS").apply {
            init(keyManagers, trustManagers, secureRandom)
        }
    }

    fun createTrustManagerFactory(
        trustStoreConfig: KeyStoreConfig?
    ): TrustManagerFactory {
        val factory: TrustManagerFactory =
            TrustManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm())
        val keyStore = trustStoreConfig?.let { loadKeyStore(it) }
        // A null KeyStore, when no trust store is configured, makes the factory fall back to the
        // JVM's default trust store.
        factory.init(keyStore)
        return factory
    }

    fun createTrustManager(
        trustStoreConfig: KeyStoreConfig?
    ): Array<TrustManager> =
        createTrustManagerFactory(trustStoreConfig).trustManagers

    fun createKeyManagerFactory(
        keyStoreConfig: KeyStoreConfig,
    ): KeyManagerFactory {
        val factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm())
        loadKeyStore(keyStoreConfig).also {
            // Falls back to the store password file when no separate key password file is set.
            val keyPasswordFile = keyStoreConfig.keyPasswordFile
                ?: keyStoreConfig.storePasswordFile
            factory.init(it, keyPasswordFile.readPassword().toCharArray())
        }
        return factory
    }

    fun loadKeyStore(keyStoreConfig: KeyStoreConfig): KeyStore {
        val fis = FileInputStream(keyStoreConfig.storeFile)
        // The store type's toString output is used as the KeyStore type name.
        return KeyStore
            .getInstance(keyStoreConfig.storeType.toString())
            .apply { load(fis, keyStoreConfig.storePasswordFile.readPassword().toCharArray()) }
    }
}
