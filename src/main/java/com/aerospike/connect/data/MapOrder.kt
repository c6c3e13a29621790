/*
 * The order flag of a map bin (none, by key, or by key and value), as given to
 * ContentHandler.mapBin.
 */
package com.aerospike.connect.data

enum class MapOrder {
    UNORDERED,
    KEY_ORDERED,
    KEY_VALUE_ORDERED,
}
