/*
 * Sends an install-failure error with the exception message to the manager's callback, if set.
 */
package com.quasanex.novelapp

/**
 * 安装APK失败时通知回调
 */
internal fun AppUpdateManager.reportInstallApkError(e: Exception) {
    callback?.invoke(
        mapOf(
            "status" to "error",
            "error" to "安装APK失败: ${e.message}"
        )
    )
}
