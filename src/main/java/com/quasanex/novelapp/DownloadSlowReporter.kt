/*
 * Reports a slow download by sending a downloading status with the current progress to the
 * callback, then showing a short toast.
 */
package com.quasanex.novelapp

import android.widget.Toast

class DownloadSlowReporter(
    private val progress: Int,
    private val callback: (Map<String, Any>) -> Unit,
    private val manager: AppUpdateManager
) {
    fun report() {
        callback(
            mapOf(
            "status" to "downloading",
            "progress" to progress,
            "message" to "下载速度较慢，请耐心等待..."
        )
        )
        Toast.makeText(manager.context, "下载速度较慢，请耐心等待...", Toast.LENGTH_SHORT).show()
    }
}
