/*
 * Passes a caller-built update check result map to the given callback unchanged.
 */
package com.quasanex.novelapp

/**
 * 检查更新结果回调
 */
internal fun AppUpdateManager.reportUpdateCheck(
    callback: (Map<String, Any?>) -> Unit,
    result: Map<String, Any?>
) {
    callback(result)
}
