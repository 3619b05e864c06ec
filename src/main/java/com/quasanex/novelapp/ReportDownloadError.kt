/*
 * Passes a caller-built download error map to the given callback unchanged.
 */
package com.quasanex.novelapp

/**
 * 将下载结果转交给回调
 */
internal fun AppUpdateManager.reportDownloadError(
    callback: (Map<String, Any?>) -> Unit,
    error: Map<String, Any?>
) {
    callback(error)
}
