/*
 * Passes the given version info map to the callback unchanged when deliver is called.
 */
package com.quasanex.novelapp

class VersionInfoDelivery(
    private val callback: (Map<String, Any>) -> Unit,
    private val info: Map<String, Any>,
) {
    fun deliver() {
        callback(info)
    }
}
