/*
 * Reports an abnormal APK byte size to the manager's callback, if set, and warns the user.
 */
package com.quasanex.novelapp

/**
 * APK文件大小异常时通知回调并提示用户
 */
internal fun AppUpdateManager.reportInstallApkSizeError(fileSize: Long) {
    callback?.invoke(
        mapOf(
            "status" to "error",
            "error" to "APK文件大小异常: $fileSize 字节，可能下载不完整"
        )
    )
    // The toast appears even when no callback is set.
    android.widget.Toast.makeText(context, "安装包可能不完整，请重新下载", android.widget.Toast.LENGTH_LONG).show()
}
