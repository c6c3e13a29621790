/*
 * Guice module that installs the serde bindings, shares one DefaultAerospikeReader for
 * AerospikeReader and supplies FilePathResolver.
 */
package com.aerospike.connect.inbound

import com.aerospike.connect.io.FilePathResolver
import com.aerospike.connect.serde.SerdeGuiceModule
import com.google.inject.AbstractModule
import com.google.inject.Provides
import com.google.inject.Singleton

class InboundModule : AbstractModule() {

    private var workingDir: String = ""

    override fun configure() {
        install(SerdeGuiceModule())

        bind(AerospikeReader::class.java).to(DefaultAerospikeReader::class.java)
            .`in`(Singleton::class.java)
    }

    /**
     * Unscoped, so Guice calls this and builds a fresh resolver from workingDir on each injection.
     */
    @Provides
    fun getFilePathResolver(): FilePathResolver {
        return FilePathResolver(workingDir)
    }
}
