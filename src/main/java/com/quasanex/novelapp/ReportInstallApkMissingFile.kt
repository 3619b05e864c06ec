/*
 * Sends a missing-APK error naming the file's absolute path to the manager's callback, if one is
 * set.
 */
package com.quasanex.novelapp

import java.io.File

/**
 * APK文件不存在时通知回调
 */
internal fun AppUpdateManager.reportInstallApkMissingFile(apkFile: File) {
    callback?.invoke(
        mapOf(
            "status" to "error",
            "error" to "APK文件不存在: ${apkFile.absolutePath}"
        )
    )
}
