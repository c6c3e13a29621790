package com.aerospike.connect.data

/** The kind of a blob bin's bytes. */
enum class ParticleType {
    /**
     * Each one only tags the bytes passed to blobBin, which stay raw.
     */
    BLOB,
    JAVA_BLOB,
    PYTHON_BLOB,
    RUBY_BLOB,
    HLL,
}
