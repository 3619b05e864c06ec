/*
 * Reports an install-screen launch failure to the manager's callback, if set, and also shows the
 * exception message in a long toast.
 */
package com.quasanex.novelapp

/**
 * 启动安装界面失败时通知回调并提示用户
 */
internal fun AppUpdateManager.reportInstallLaunchError(e: Exception) {
    callback?.invoke(
        mapOf(
            "status" to "error",
            "error" to "启动安装界面失败: ${e.message}"
        )
    )
    android.widget.Toast.makeText(context, "安装失败: ${e.message}", android.widget.Toast.LENGTH_LONG).show()
}
