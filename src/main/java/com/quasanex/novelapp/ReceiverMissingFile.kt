/*
 * Reports a missing download file as an error through the manager's callback; a null file shows as
 * null in the message.
 */
package com.quasanex.novelapp

import java.io.File

class ReceiverMissingFile(
    private val file: File?,
    private val manager: AppUpdateManager
) {
    fun run() {
        manager.callback?.invoke(
            mapOf(
            "status" to "error",
            "error" to "下载文件不存在: ${file?.absolutePath}"
        )
        )
    }
}
