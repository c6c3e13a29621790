// Stand-in for the vendor's signed feature-key check, which can't be had here. It reads the key
// file but, having no way to verify a signature, enables no feature: every check refuses.
package com.aerospike.connect.feature

import java.io.File

/**
 * Constructing it throws if the key file can't be read; path keeps the path as given.
 */
class FeatureKey(file: File) {
    val path: String = file.path

    init {
        // Read so that a missing or unreadable key file fails here.
        file.readBytes()
    }

    /** Always false: no key can be verified without the vendor's signing check. */
    fun featureEnabled(name: String): Boolean = false
}
