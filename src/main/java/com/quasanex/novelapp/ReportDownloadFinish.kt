/*
 * Passes a caller-built download finish map to the given callback unchanged.
 */
package com.quasanex.novelapp

/**
 * 将下载结果转交给回调
 */
internal fun AppUpdateManager.reportDownloadFinish(
    callback: (Map<String, Any?>) -> Unit,
    finishInfo: Map<String, Any?>
) {
    callback(finishInfo)
}
