package com.aerospike.connect.aerospike.config

import com.aerospike.client.Host
import com.aerospike.client.async.NioEventLoops
import com.aerospike.client.policy.ClientPolicy
import com.aerospike.client.policy.TlsPolicy
import com.aerospike.connect.tls.TlsContextLoader
import com.aerospike.connect.tls.config.TlsConfig
import com.fasterxml.jackson.annotation.JsonProperty

/** Where the database is: its seed hosts, and TLS when it is set. */
data class AerospikeClientConfig(
    @param:JsonProperty(required = true)
    val seeds: List<SeedConfig>,
    val tls: TlsConfig? = null,
) {
    /**
     * A seed without a port uses 3000; tlsName is passed to the client's Host unchanged.
     */
    data class SeedConfig(
        @param:JsonProperty(required = true)
        val host: String,
        val port: Int = 3000,
        @param:JsonProperty("tls-name")
        val tlsName: String? = null,
    )

    fun getAerospikeHosts(): List<Host> = seeds.map { Host(it.host, it.tlsName, it.port) }

    /** A new policy with its own event loops each call; with TLS set, the loaded SSL context. */
    fun getAsyncAerospikePolicy(): ClientPolicy {
        // Each call creates new NioEventLoops, which the caller owns and has to close.
        return ClientPolicy().also { policy ->
            policy.eventLoops = NioEventLoops()
            tls?.let {
                policy.tlsPolicy = TlsPolicy().also { tlsPolicy ->
                    tlsPolicy.context = TlsContextLoader.createSSLContext(it)
                }
            }
        }
    }

    /**
     * Only requires at least one seed; host names and ports are not checked here.
     */
    fun validate() {
        if (seeds.isEmpty()) {
            throw Exception("no seeds configured for aerospike")
        }
    }
}
