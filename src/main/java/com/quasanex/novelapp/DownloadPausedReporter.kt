/*
 * Reports a paused download by sending a downloading status with the current progress to the
 * callback, then showing a short toast on the manager's context.
 */
package com.quasanex.novelapp

import android.widget.Toast

class DownloadPausedReporter(
    private val progress: Int,
    private val callback: (Map<String, Any>) -> Unit,
    private val manager: AppUpdateManager
) {
    fun report() {
        callback(
            mapOf(
            "status" to "downloading",
            "progress" to progress,
            "message" to "下载暂停，正在尝试恢复..."
        )
        )
        Toast.makeText(manager.context, "下载暂停，正在尝试恢复...", Toast.LENGTH_SHORT).show()
    }
}
