/*
 * Generates an EC key pair into a JKS store with the JDK's keytool, then builds TLS objects from
 * it with TlsContextLoader. It builds an SSLContext that uses the store as both key and trust
 * store, and a key manager factory whose manager returns the private key for alias k. Wrong
 * passwords must fail with the exception types the JDK raises.
 */
package com.aerospike.connect.tls

import com.aerospike.connect.tls.config.KeyStoreConfig
import com.aerospike.connect.tls.config.TlsConfig
import java.io.File
import java.io.IOException
import java.security.UnrecoverableKeyException
import javax.net.ssl.X509KeyManager
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertNotNull
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class TlsContextLoaderTest {
    @TempDir
    lateinit var dir: File

    private fun file(name: String, text: String) = File(dir, name).apply { writeText(text) }

    @Test
    fun `builds an SSL context from key and trust stores made in the test`() {
        val store = File(dir, "ks.jks")
        val keytool = "${System.getProperty("java.home")}/bin/keytool"
        // keytool sets secret as both store and key password, and exit code 0 means the store was
        // written.
        val rc = ProcessBuilder(
            keytool, "-genkeypair", "-alias", "k", "-keyalg", "EC", "-dname", "CN=t",
            "-keystore", store.path, "-storetype", "JKS", "-storepass", "secret", "-keypass", "secret",
        ).start().waitFor()
        assertEquals(0, rc)
        // No key password file: the store password (first line only) opens the key.
        val ks = KeyStoreConfig(store, file("pw", "secret\nignored"))
        assertEquals("TLS", TlsContextLoader.createSSLContext(TlsConfig(ks, ks)).protocol)
        val km = TlsContextLoader.createKeyManagerFactory(ks).keyManagers[0] as X509KeyManager
        assertNotNull(km.getPrivateKey("k"))

        val wrong = file("wrong", "nope")
        // A key password file with the wrong password lets the store open but not the key, giving
        // UnrecoverableKeyException.
        assertFailsWith<UnrecoverableKeyException> { TlsContextLoader.createKeyManagerFactory(ks.copy(keyPasswordFile = wrong)) }
        // A wrong store password fails while the trust store is loading, as an IOException.
        assertFailsWith<IOException> { TlsContextLoader.createSSLContext(TlsConfig(trustStore = ks.copy(storePasswordFile = wrong))) }
    }
}
