/*
 * Passes a caller-built download start map to the given callback unchanged.
 */
package com.quasanex.novelapp

/**
 * 将下载结果转交给回调
 */
internal fun AppUpdateManager.reportDownloadStart(
    callback: (Map<String, Any?>) -> Unit,
    downloadInfo: Map<String, Any?>
) {
    callback(downloadInfo)
}
