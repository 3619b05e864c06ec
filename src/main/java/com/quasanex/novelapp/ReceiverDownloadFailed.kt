/*
 * Reports a failed download with its error code through the manager's callback, and does nothing
 * when no callback is set.
 */
package com.quasanex.novelapp

class ReceiverDownloadFailed(
    private val errorCode: Int,
    private val manager: AppUpdateManager
) {
    fun run() {
        manager.callback?.invoke(
            mapOf(
            "status" to "error",
            "error" to "下载失败，错误代码: $errorCode"
        )
        )
    }
}
