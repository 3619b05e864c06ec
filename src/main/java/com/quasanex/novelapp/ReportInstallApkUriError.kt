/*
 * Sends a FileProvider URI creation error with the exception message to the manager's callback, if
 * set.
 */
package com.quasanex.novelapp

/**
 * 创建FileProvider URI失败时通知回调
 */
internal fun AppUpdateManager.reportInstallApkUriError(e: Exception) {
    callback?.invoke(
        mapOf(
            "status" to "error",
            "error" to "创建FileProvider URI失败: ${e.message}"
        )
    )
}
