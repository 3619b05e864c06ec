/*
 * Passes a caller-built download status map to the given callback unchanged.
 */
package com.quasanex.novelapp

/**
 * 将下载结果转交给回调
 */
internal fun AppUpdateManager.reportDownloadStatus(
    callback: (Map<String, Any?>) -> Unit,
    status: Map<String, Any?>
) {
    callback(status)
}
