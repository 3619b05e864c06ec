/*
 * Sends the callback a downloading status with the current progress value, which is passed through
 * without any range check.
 */
package com.quasanex.novelapp

    /**
     * 监控下载进度
     */
    internal fun AppUpdateManager.reportDownloadProgress(
        progress: Int,
        callback: (Map<String, Any?>) -> Unit
    ) {

        callback(
            mapOf(
                "status" to "downloading",
                "progress" to progress
            )
        )
    }
