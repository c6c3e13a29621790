package com.aerospike.connect.inbound.config

/** Config of one mapped field. */
interface FieldMappingConfig {
    /**
     * Throws to reject the config; returning normally means it is usable.
     */
    fun validate()
}
