package com.aerospike.connect.tls.config

import com.fasterxml.jackson.annotation.JsonProperty
import java.io.File

/** A key store file, its password file and, when it differs, the private keys' password file. */
data class KeyStoreConfig(
    @param:JsonProperty("store-file", required = true)
    val storeFile: File,
    @param:JsonProperty("store-password-file", required = true)
    val storePasswordFile: File,
    @param:JsonProperty("key-password-file")
    val keyPasswordFile: File? = null,
    @param:JsonProperty("store-type")
    val storeType: StoreType = StoreType.JKS,
) {
    /**
     * Without store-type, JKS is assumed; a PKCS12 file needs store-type set.
     */
    enum class StoreType {
        JKS,
        PKCS12,
    }
}
