package com.aerospike.connect.kafka.inbound.config

import com.aerospike.connect.aerospike.config.AerospikeWriteOperationConfig
import com.fasterxml.jackson.annotation.JsonProperty
import com.fasterxml.jackson.databind.annotation.JsonDeserialize

/** One bin, with the empty name, holding the value taken from the record. */
data class SingleBinMappingConfig(
    @JsonProperty(value = "source", required = true)
    @JsonDeserialize(using = FieldSourceDeserializer::class)
    val source: FieldSource,
    @JsonProperty("field-name")
    val fieldName: String? = null
) : BinMappingConfig {
    /**
     * Builds the same FieldConfig that a multi-bin entry holds, so both mappings share one set of
     * field checks. The write settings are not used here.
     */
    override fun validate(writeOperationConfig: AerospikeWriteOperationConfig) {
        FieldConfig(source, fieldName).validate()
    }
}
