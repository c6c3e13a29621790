/*
 * Builds the Aerospike client objects as Guice singletons. The async ClientPolicy from the config
 * is bound under a name and feeds three things: the event-loop selector, the synchronous client
 * built from the configured hosts, and the async client that wraps both. The async client receives
 * the selector as a Provider, so that lookup is left to it.
 */
package com.aerospike.connect.inject

import com.aerospike.client.AerospikeClient
import com.aerospike.client.policy.ClientPolicy
import com.aerospike.connect.aerospike.AsyncAerospikeClient
import com.aerospike.connect.aerospike.EventLoopSelector
import com.aerospike.connect.aerospike.config.AerospikeClientConfig
import com.google.inject.AbstractModule
import com.google.inject.Provides
import com.google.inject.name.Named

import javax.inject.Inject
import javax.inject.Provider
import javax.inject.Singleton

/** A Guice module for Aerospike objects. */
class AerospikeGuiceModule(
  private val config: AerospikeClientConfig,
  private val asyncClientCallerThreads: Int,
) : AbstractModule() {

  @Provides
  @Singleton
  @Inject
  fun getEventLoopSelector(
    @Named(ASYNC_AEROSPIKE_POLICY) policy: ClientPolicy,
  ): EventLoopSelector {
    // The selector and the async client read the same policy's event loops, so they work over one
    // shared set of loops.
    val eventLoops = policy.eventLoops
    return EventLoopSelector(eventLoops, asyncClientCallerThreads)
  }

  @Singleton
  @Provides
  fun getAsyncAerospikeClient(
    @Named(ASYNC_AEROSPIKE_POLICY) policy: ClientPolicy,
    eventLoopSelector: Provider<EventLoopSelector>,
    client: Provider<AerospikeClient>,
  ): AsyncAerospikeClient {
    return AsyncAerospikeClient(client.get(), policy.eventLoops, eventLoopSelector)
  }

  @Singleton
  @Provides
  fun getAerospikeClient(
    @Named(ASYNC_AEROSPIKE_POLICY) policy: ClientPolicy,
  ): AerospikeClient {
    val hosts = config.getAerospikeHosts()
    // The host list is spread into the client's vararg parameter.
    return AerospikeClient(policy, *hosts.toTypedArray())
  }

  @Singleton
  @Provides
  @Named(ASYNC_AEROSPIKE_POLICY)
  fun getAsyncAerospikePolicy(): ClientPolicy {
    return config.getAsyncAerospikePolicy()
  }

  companion object {
    /**
     * Any injection point must use this exact key to get this policy rather than some other
     * ClientPolicy binding.
     */
    const val ASYNC_AEROSPIKE_POLICY =
      "com.aerospike.connect.inject.AerospikeGuiceModule.ASYNC_AEROSPIKE_POLICY"
  }
}
