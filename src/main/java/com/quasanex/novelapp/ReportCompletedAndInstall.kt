/*
 * Tells the callback a download completed at 100 percent with the APK's absolute path, and only
 * then hands the file to installApk.
 */
package com.quasanex.novelapp

import java.io.File

    /**
     * 下载完成，自动安装
     */
    internal fun AppUpdateManager.reportCompletedAndInstall(
        apkFile: File,
        callback: (Map<String, Any?>) -> Unit
    ) {
        callback(
            mapOf(
                "status" to "completed",
                "progress" to 100,
                "filePath" to apkFile.absolutePath
            )
        )

        installApk(apkFile)
    }
