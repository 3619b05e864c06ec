/*
 * Sends an error status for a failure while monitoring download progress; a null exception message
 * shows as null.
 */
package com.quasanex.novelapp

class MonitorErrorReporter(
    private val error: Exception,
    private val callback: (Map<String, Any>) -> Unit,
) {
    fun report() {
        callback(
            mapOf(
            "status" to "error",
            "error" to "监控下载进度失败: ${error.message}"
        ))
    }
}
