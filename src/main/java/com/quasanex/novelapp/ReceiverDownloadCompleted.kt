/*
 * Handles a finished download by announcing completion at 100 percent with the file path, then
 * asking the manager to install that file.
 */
package com.quasanex.novelapp

import android.util.Log
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class ReceiverDownloadCompleted(
    private val file: File,
    private val manager: AppUpdateManager
) {
    suspend fun run() {
        // If the manager has no callback, nothing is announced, but installation still goes ahead.
        manager.callback?.invoke(
            mapOf(
            "status" to "completed",
            "progress" to 100,
            "filePath" to file.absolutePath
        ))

        // The one-second pause runs on the IO dispatcher so the caller's thread is not blocked,
        // and an interrupt only ends the wait early.
        withContext(Dispatchers.IO) {
            try {
                Thread.sleep(1000)
            } catch (e: InterruptedException) {
                // ignore
            }
        }
        Log.d(manager.tag, "广播接收器：准备安装APK")
        manager.installApk(file)
    }
}
