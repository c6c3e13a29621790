/*
 * The order flag of a list bin, as given to ContentHandler.listBin.
 */
package com.aerospike.connect.data

enum class ListOrder {
    UNORDERED,
    ORDERED,
}
