/*
 * Sends an error status map with the download error code to the supplied callback each time report
 * is called.
 */
package com.quasanex.novelapp

class DownloadFailedReporter(
    private val errorCode: Int,
    private val callback: (Map<String, Any>) -> Unit,
) {
    fun report() {
        callback(
            mapOf(
            "status" to "error",
            "error" to "下载失败，错误代码: $errorCode"
        ))
    }
}
