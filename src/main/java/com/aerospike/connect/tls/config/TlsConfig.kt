package com.aerospike.connect.tls.config

import com.fasterxml.jackson.annotation.JsonProperty

/** With no trust store, the platform's default one is used; the key store is optional. */
data class TlsConfig(
    @param:JsonProperty("key-store")
    val keyStore: KeyStoreConfig? = null,
    @param:JsonProperty("trust-store")
    val trustStore: KeyStoreConfig? = null,
)
