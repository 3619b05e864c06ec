/*
 * Checks a JSON version endpoint for a newer release, downloads the APK through the system
 * DownloadManager into the app's external Downloads folder, and opens the package installer.
 * checkForUpdates fetches and parses on an IO coroutine, falls back to a backup URL, and posts a
 * result map to the Main thread. downloadUpdate stores the listener in callback and the enqueued
 * id in downloadId, then registers a completion receiver and starts a polling loop on a
 * single-thread executor. Both watchers follow the same download, and finishedDownloads lets only
 * the first one that sees its end install the file or report the failure. Statuses reach the
 * listener as maps with string keys, and release should be called last to remove the download,
 * drop the listener and stop the executor.
 */
package com.quasanex.novelapp

import android.app.Activity
import android.app.DownloadManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.util.Log
import android.widget.Toast
import androidx.core.content.FileProvider
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject
import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.Executors

/**
 * Holds a Context for system services, receivers and activity launches, and tracks one current
 * download through the downloadId field.
 */
class AppUpdateManager(internal val context: Context) {
    internal val tag : String = "AppUpdateManager"
    /**
     * Id returned by DownloadManager.enqueue, where -1 means no download is tracked. The receiver
     * compares broadcast ids against this field when each broadcast arrives, and cancelDownload
     * resets it.
     */
    private var downloadId: Long = -1
    /**
     * Runs on one worker thread, so progress monitors run one after another: the monitor for a
     * second downloadUpdate starts only after the previous polling loop has ended.
     */
    private val executor = Executors.newSingleThreadExecutor()
    /**
     * Kept so the current receiver can be unregistered before a new one is registered and when a
     * download is cancelled.
     */
    private var downloadReceiver: BroadcastReceiver? = null
    /**
     * Set by downloadUpdate, read by installApk and showInstallerUi, and cleared by release.
     * Install messages therefore reach no one unless a download was started through this instance.
     */
    internal var callback: ((Map<String, Any?>) -> Unit)? = null
    // 已处理结束的下载ID：广播接收器和进度监控都会看到下载结束，只由先到的一方安装或报告失败（都在主线程）
    private val finishedDownloads = mutableSetOf<Long>()

    // 在主线程启动安装界面
    private fun showInstallerUi(intent: Intent) {
        // Reached through runOnUiThread from installApk. A launch failure is reported here rather
        // than thrown, because a posted call runs after installApk's own try block has finished.
        try {
            context.startActivity(intent)
            Log.d(tag, "安装界面已启动")
            callback?.invoke(mapOf(
                "status" to "installing",
                "message" to "正在打开安装界面"
            ))
            Toast.makeText(context, "请在安装界面点击\"安装\"", Toast.LENGTH_LONG).show()
        } catch (e: Exception) {
            Log.e(tag, "在UI线程启动安装界面失败", e)
            reportInstallLaunchError(e)
        }
    }

    // 检查更新
    fun checkForUpdates(updateUrl: String, backupUrl: String?, currentVersion: String, callback: (Map<String, Any?>) -> Unit) {
        // Runs on a new IO-scoped coroutine that is not tied to any lifecycle, so the callback can
        // fire after the caller is gone. Any exception from fetching or from parseUpdateInfo, such
        // as a missing version key, sends control to the backup URL.
        CoroutineScope(Dispatchers.IO).launch {
            try {
                // 先尝试主服务器
                val result = fetchVersionInfo(updateUrl)
                parseUpdateInfo(result, updateUrl, currentVersion, callback)
            } catch (e: Exception) {
                Log.e(tag, "主服务器检查更新失败，尝试备用服务器", e)
                // With no backup URL the primary failure is final: the listener gets hasUpdate
                // false and the exception message, on the Main thread.
                if (backupUrl.isNullOrEmpty()) {
                    Log.e(tag, "检查更新失败", e)
                    withContext(Dispatchers.Main) {
                        reportUpdateCheck(callback, mapOf(
                            "hasUpdate" to false,
                            "error" to (e.message ?: "未知错误")
                        ))
                    }
                    return@launch
                }
                
                // 尝试备用服务器
                try {
                    // The backup response is resolved against backupUrl, so relative download
                    // paths point at the backup host.
                    val result = fetchVersionInfo(backupUrl)
                    parseUpdateInfo(result, backupUrl, currentVersion, callback)
                } catch (e2: Exception) {
                    Log.e(tag, "备用服务器检查更新也失败", e2)
                    Log.e(tag, "检查更新失败", e2)
                    withContext(Dispatchers.Main) {
                        // Only the backup's error message is reported; the primary failure appears
                        // only in the log.
                        reportUpdateCheck(callback, mapOf(
                            "hasUpdate" to false,
                            "error" to (e2.message ?: "未知错误")
                        ))
                    }
                }
            }
        }
    }
    
    // 下载更新
    fun downloadUpdate(downloadUrl: String, version: String, callback: (Map<String, Any?>) -> Unit) {
        // Runs synchronously on the caller's thread up to enqueueing, and every listener message
        // is posted to Main through a new coroutine.
        Log.d(tag, "开始下载更新: url=$downloadUrl, version=$version")
        // Stored in the field so that installApk and showInstallerUi, which take no listener
        // parameter, can report through it.
        this.callback = callback
        
        try {
            // 尝试使用应用专用目录，不需要存储权限
            Log.d(tag, "使用应用专用目录下载，不需要存储权限")
            
            // 创建 Downloads 目录（如果不存在）
            val downloadDir = context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS)
            // getExternalFilesDir can return null when shared storage is unavailable. The
            // app-specific folder needs no storage permission.
            if (downloadDir == null) {
                Log.e(tag, "无法获取下载目录")
                CoroutineScope(Dispatchers.Main).launch {
                    reportDownloadError(callback, mapOf("status" to "error", "error" to "无法获取下载目录"))
                }
                return
            }
            
            if (!downloadDir.exists()) {
                val mkdirsResult = downloadDir.mkdirs()
                if (!mkdirsResult) {
                    Log.e(tag, "无法创建下载目录: ${downloadDir.absolutePath}")
                    CoroutineScope(Dispatchers.Main).launch {
                        reportDownloadError(callback, mapOf("status" to "error", "error" to "无法创建下载目录"))
                    }
                    return
                }
            }
            
            // 删除旧文件（如果存在）
            val oldFile = File(downloadDir, "novel_app_$version.apk")
            // Removes an APK already saved under this version's file name before the new download
            // is enqueued.
            if (oldFile.exists()) {
                Log.d(tag, "发现已下载的APK文件，删除它")
                oldFile.delete()
            }
            
            // 构建下载请求
            val request = DownloadManager.Request(Uri.parse(downloadUrl))
                .setTitle("示例应用更新")
                .setDescription("正在下载版本 $version")
                .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
                .setDestinationInExternalFilesDir(
                    context, 
                    Environment.DIRECTORY_DOWNLOADS, 
                    "novel_app_$version.apk"
                )
                .setAllowedOverMetered(true)
                .setAllowedOverRoaming(true)
            
            Log.d(tag, "下载请求已创建")
            
            // 发送下载请求
            val downloadManager = context.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
            // For a version such as 2.1.0 the file lands at novel_app_2.1.0.apk in the app's
            // Downloads folder, which is the same name the receiver falls back to when the URI is
            // not a file URI.
            downloadId = downloadManager.enqueue(request)
            Log.d(tag, "下载已加入队列，downloadId=$downloadId")
            
            // An id of -1 stops here, before any receiver or monitor is attached.
            if (downloadId == -1L) {
                Log.e(tag, "下载ID无效")
                CoroutineScope(Dispatchers.Main).launch {
                    reportDownloadError(callback, mapOf("status" to "error", "error" to "下载管理器返回无效的下载ID"))
                }
                return
            }
            
            // 注册下载完成的广播接收器
            registerDownloadReceiver(version)
            Log.d(tag, "下载完成广播接收器已注册")
            
            // 开始监控下载进度
            startProgressMonitor(downloadManager, downloadId, callback)
            // The monitor receives the id as a parameter, while the receiver reads the downloadId
            // field at broadcast time, so both must be started after downloadId is assigned.
            Log.d(tag, "下载进度监控已启动")
            
            // 发送初始状态
            CoroutineScope(Dispatchers.Main).launch {
                Log.d(tag, "发送初始下载状态")
                reportDownloadStart(callback, mapOf(
                    "status" to "downloading",
                    "progress" to 0
                ))
            }
        } catch (e: Exception) {
            // Any failure in the steps above, for example a URL that DownloadManager.Request
            // rejects, is reported as status error with the exception message.
            Log.e(tag, "下载更新失败", e)
            CoroutineScope(Dispatchers.Main).launch {
                reportDownloadError(callback, mapOf("status" to "error", "error" to (e.message ?: "未知错误")))
            }
        }
    }
    
    // 注册下载接收器
    private fun registerDownloadReceiver(version: String) {
        // 先取消之前的接收器
        unregisterDownloadReceiver()
        
        // Unregistering first keeps only one receiver alive, so a completion is not handled again
        // by a stale receiver. The receiver ignores completions whose id differs from the current
        // downloadId, including downloads started by other code.
        downloadReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                val id = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1)
                if (id == downloadId) {
                    val downloadManager = context.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
                    val query = DownloadManager.Query().setFilterById(downloadId)
                    val cursor = downloadManager.query(query)
                    
                    // The row is queried again because the broadcast carries only the id. An empty
                    // cursor, for example after the download was removed, leads to no action.
                    if (cursor.moveToFirst()) {
                        val status = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS))
                        
                        when (status) {
                            DownloadManager.STATUS_SUCCESSFUL -> {
                            val uriString = cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI))
                            // A file URI gives the path directly. Any other scheme falls back to
                            // the name built from the version passed to registerDownloadReceiver.
                            val localUri = Uri.parse(uriString)
                            
                            // 处理file://协议的URI
                            val localPath = if (localUri.scheme == "file") {
                                localUri.path
                            } else {
                                // 如果不是file协议，尝试使用默认应用目录路径
                                File(context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "novel_app_$version.apk").absolutePath
                            }
                            
                                val apkFile = if (localPath != null) File(localPath) else null
                                if (apkFile != null && apkFile.exists()) {
                                    Log.d(tag, "广播接收器：文件存在，大小: ${apkFile.length()} 字节")
                                    // Posted to Main so that the finishedDownloads check runs on
                                    // the same thread as the monitor's check. add returns false
                                    // when the monitor has already handled this id.
                                    CoroutineScope(Dispatchers.Main).launch {
                                        if (finishedDownloads.add(id)) ReceiverDownloadCompleted(apkFile, this@AppUpdateManager).run()
                                    }
                                } else {
                                    Log.e(tag, "广播接收器：文件不存在: ${apkFile?.absolutePath}")
                                    CoroutineScope(Dispatchers.Main).launch {
                                        // A missing file is passed to ReceiverMissingFile without
                                        // consulting finishedDownloads.
                                        ReceiverMissingFile(apkFile, this@AppUpdateManager).run()
                                    }
                                }
                            }
                            DownloadManager.STATUS_FAILED -> {
                                // The DownloadManager reason code is passed on unchanged.
                                val reason = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_REASON))
                                CoroutineScope(Dispatchers.Main).launch {
                                    Log.e(tag, "广播接收器：下载失败，原因: $reason")
                                    if (finishedDownloads.add(id)) ReceiverDownloadFailed(reason, this@AppUpdateManager).run()
                                }
                            }
                        }
                    }
                    // Closed whether or not a row was found.
                    cursor.close()
                }
            }
        }
        
        // 根据Android版本选择合适的API
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // From Android 13 (TIRAMISU) a runtime receiver registration takes an explicit export
            // flag. Older versions use the two-argument call.
            context.registerReceiver(
                downloadReceiver,
                IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE),
                Context.RECEIVER_NOT_EXPORTED
            )
        } else {
            context.registerReceiver(
                downloadReceiver,
                IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
            )
        }
    }
    
    // 取消注册下载接收器
    private fun unregisterDownloadReceiver() {
        // Unregistering a receiver that the system no longer holds throws. The exception is
        // logged, and the field is cleared either way.
        downloadReceiver?.let {
            try {
                context.unregisterReceiver(it)
            } catch (e: Exception) {
                Log.e(tag, "取消注册下载接收器失败", e)
            }
            downloadReceiver = null
        }
    }
    
    // 获取版本信息
    @Throws(IOException::class)
    private suspend fun fetchVersionInfo(updateUrl: String): JSONObject {
        // Always switches to IO, whatever dispatcher the caller uses.
        return withContext(Dispatchers.IO) {
            var connection: HttpURLConnection? = null
            try {
                Log.d(tag, "开始获取版本信息: $updateUrl")
                val url = URL(updateUrl)
                connection = url.openConnection() as HttpURLConnection
                connection.requestMethod = "GET"
                // Both timeouts are 15000 ms, so an unreachable primary server can delay the
                // backup attempt by up to that long for each phase.
                connection.connectTimeout = 15000
                connection.readTimeout = 15000
                connection.instanceFollowRedirects = true
                // getPackageInfo can throw NameNotFoundException, which the catch below wraps as
                // an IOException.
                connection.setRequestProperty("User-Agent", "ExampleApp/" + 
                    context.packageManager.getPackageInfo(context.packageName, 0).versionName)
                connection.setRequestProperty("Accept", "application/json")
                
                Log.d(tag, "连接服务器...")
                val responseCode = connection.responseCode
                Log.d(tag, "服务器响应码: $responseCode")
                
                // Only 200 is accepted. HttpURLConnection follows redirects only within the same
                // protocol, so a redirect from http to https comes back as a 3xx code and fails
                // here.
                if (responseCode == HttpURLConnection.HTTP_OK) {
                    val response = connection.inputStream.bufferedReader().use { it.readText() }
                    Log.d(tag, "服务器响应: $response")
                    // A body that is not a JSON object throws JSONException, which the catch turns
                    // into an IOException.
                    val jsonObject = JSONObject(response)
                    connection.disconnect()
                    return@withContext jsonObject
                } else {
                    // errorStream can be null, for example when there is no body, so the message
                    // falls back to a default text.
                    val error = connection.errorStream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() } ?: "未知错误"
                    Log.e(tag, "服务器响应错误: $responseCode, $error")
                    throw IOException("服务器响应错误: $responseCode, $error")
                }
            } catch (e: Exception) {
                Log.e(tag, "获取版本信息失败", e)
                connection?.disconnect()
                // Callers therefore see only IOException. The exception thrown just above for a
                // non-200 code passes through unchanged.
                if (e is IOException) {
                    throw e
                } else {
                    throw IOException("获取版本信息失败: ${e.message}", e)
                }
            }
        }
    }
    
    // 安装APK
    fun installApk(apkFile: File) {
        // Can be called from any thread. Listener messages are posted to Main, and the installer
        // is started on the UI thread when the context is an Activity.
        try {
            // 检查文件是否存在
            if (!apkFile.exists()) {
                Log.e(tag, "APK文件不存在: ${apkFile.absolutePath}")
                CoroutineScope(Dispatchers.Main).launch {
                    Toast.makeText(context, "APK文件不存在", Toast.LENGTH_LONG).show()
                    reportInstallApkMissingFile(apkFile)
                }
                return
            }
            
            // 检查文件大小，小于1MB视为下载不完整
            val fileSize = apkFile.length()
            // The threshold 1024 * 1024 equals 1,048,576 bytes, so a 900 KB file, for instance, is
            // rejected as incomplete and never opened.
            if (fileSize < 1024 * 1024) {
                Log.e(tag, "APK文件大小异常: $fileSize 字节，可能下载不完整")
                CoroutineScope(Dispatchers.Main).launch {
                    reportInstallApkSizeError(fileSize)
                }
                return
            }
            
            Log.d(tag, "准备安装APK: ${apkFile.absolutePath}, 文件大小: $fileSize 字节")
            
            // 检查安装权限
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // From Android 8 (O) the user must allow this app to install packages. Without
                // that permission the code PERMISSION_REQUIRED goes to the callback field, which
                // is null unless downloadUpdate set it.
                if (!context.packageManager.canRequestPackageInstalls()) {
                    Log.e(tag, "没有安装未知来源应用的权限")
                    CoroutineScope(Dispatchers.Main).launch {
                        callback?.invoke(mapOf(
                            "status" to "error",
                            "error" to "没有安装未知来源应用的权限，请在设置中授予权限",
                            "code" to "PERMISSION_REQUIRED"
                        ))
                    }
                    return
                }
                Log.d(tag, "已有安装未知来源应用的权限")
            }
            
            val intent = Intent(Intent.ACTION_VIEW)
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            
            try {
                // The authority must match a FileProvider declared in the manifest whose paths
                // cover the app's Downloads folder. Otherwise getUriForFile throws and the URI
                // error is reported.
                val apkUri = FileProvider.getUriForFile(
                    context,
                    "${context.packageName}.fileprovider",
                    apkFile
                )
                Log.d(tag, "使用FileProvider创建URI: $apkUri")
                // Grants the installer temporary read access to the content URI. From Android 7, a
                // file URI cannot be handed to another app.
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                intent.setDataAndType(apkUri, "application/vnd.android.package-archive")
            } catch (e: Exception) {
                Log.e(tag, "创建FileProvider URI失败", e)
                CoroutineScope(Dispatchers.Main).launch {
                    reportInstallApkUriError(e)
                }
                return
            }
            
            try {
                Log.d(tag, "启动安装界面")
                // 关键：在主线程启动安装界面
                if (context is Activity) {
                    // runOnUiThread runs the block at once when already on the UI thread, and
                    // otherwise posts showInstallerUi to that thread.
                    context.runOnUiThread {
                        showInstallerUi(intent)
                    }
                } else {
                    // A non-Activity context needs FLAG_ACTIVITY_NEW_TASK to start an activity,
                    // and here the activity is started from the calling thread.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    context.startActivity(intent)
                    Log.d(tag, "非Activity context启动安装界面")
                    CoroutineScope(Dispatchers.Main).launch {
                        callback?.invoke(mapOf(
                            "status" to "installing",
                            "message" to "正在打开安装界面"
                        ))
                    }
                }
                return
            } catch (e: Exception) {
                Log.e(tag, "启动安装界面失败", e)
                CoroutineScope(Dispatchers.Main).launch {
                    reportInstallLaunchError(e)
                }
                return
            }
        } catch (e: Exception) {
            Log.e(tag, "安装APK失败", e)
            CoroutineScope(Dispatchers.Main).launch {
                reportInstallApkError(e)
            }
            Toast.makeText(context, "安装失败: ${e.message}", Toast.LENGTH_LONG).show()
        }
    }
    
    // 比较版本号
    private fun isVersionNewer(version1: String, version2: String): Boolean {
        // Compares dot-separated numeric parts from left to right, padding the shorter version
        // with zeros and treating non-numeric parts as 0. For example, 1.10 against 1.9 ties on 1,
        // then 10 > 9 returns true. 1.2 against 1.2.0 ties on every part and returns false.
        // 2.0-beta against 2.0 reads "0-beta" as 0 and returns false.
        val v1Parts = version1.split(".")
        val v2Parts = version2.split(".")

        val len = maxOf(v1Parts.size, v2Parts.size)
        for (i in 0 until len) {
            val v1 = v1Parts.getOrNull(i)?.toIntOrNull() ?: 0
            val v2 = v2Parts.getOrNull(i)?.toIntOrNull() ?: 0

            if (v1 > v2) return true
            if (v1 < v2) return false
        }

        // Equal versions are not newer, so hasUpdate is false when the server reports the
        // installed version.
        return false
    }
    
    // 启动进度监控
    private fun startProgressMonitor(downloadManager: DownloadManager, id: Long, callback: ((Map<String, Any?>) -> Unit)?) {
        // Queued on the single executor, so if a previous loop is still polling, this one waits
        // for it to end.
        executor.execute {
            monitorDownloadProgress(id, downloadManager, callback)
        }
    }
    
    private fun monitorDownloadProgress(id: Long, downloadManager: DownloadManager, callback: ((Map<String, Any?>) -> Unit)?) {
        // lastProgress starts at -1 so the first computed percentage, even 0, is reported.
        // startTime marks the last progress change or the last pause or stall report.
        var lastProgress = -1
        var isDownloading = true
        var errorCount = 0
        var startTime = System.currentTimeMillis()
        
        Log.d(tag, "开始监控下载进度，downloadId=$id")
        
        // The loop ends on success, on failure, when no row is found, on interruption, or after
        // more than five errors. Otherwise it polls every 500 ms.
        while (isDownloading && id != -1L) {
            try {
                val query = DownloadManager.Query()
                val cursor = downloadManager.query(query.setFilterById(id))
                
                if (cursor.moveToFirst()) {
                    val status = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS))
                    val bytesDownloaded = cursor.getLong(cursor.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR))
                    val totalBytes = cursor.getLong(cursor.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES))
                    val reason = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_REASON))
                    
                    Log.d(tag, "下载状态: $status, 已下载: $bytesDownloaded, 总大小: $totalBytes, 原因: $reason")
                    
                    when (status) {
                        DownloadManager.STATUS_RUNNING -> {
                            // 计算下载进度百分比
                            if (totalBytes > 0) {
                                // totalBytes is -1 until the size is known, so no progress is sent
                                // before then. The division is done in Long before toInt:
                                // 2,500,000 of 10,000,000 bytes gives 250,000,000 / 10,000,000 =
                                // 25.
                                val progress = (bytesDownloaded * 100 / totalBytes).toInt()
                                
                                // 只有进度变化时才更新UI，减少UI刷新频率
                                if (progress != lastProgress) {
                                    lastProgress = progress
                                    // 有进度时重置开始时间
                                    startTime = System.currentTimeMillis()
                                    // 在主线程发送进度通知
                                    CoroutineScope(Dispatchers.Main).launch {
                                        callback?.let { reportDownloadProgress(progress, it) }
                                    }
                                }
                            }
                        }
                        
                        DownloadManager.STATUS_PAUSED -> {
                            // 下载暂停，可能是网络问题或等待连接
                            Log.w(tag, "下载暂停，原因代码: $reason")
                            
                            // 检查暂停时间，如果太久，尝试恢复
                            val currentTime = System.currentTimeMillis()
                            // After 30 s paused since the last progress or report, the listener
                            // gets the last percentage and startTime resets. The notice then
                            // repeats at most every 30 s while paused, and resuming is left to
                            // DownloadManager.
                            if (currentTime - startTime > 30000) { // 30秒后尝试恢复
                                Log.w(tag, "下载暂停时间过长，尝试恢复")
                                try {
                                    // 通知界面下载已暂停
                                    CoroutineScope(Dispatchers.Main).launch {
                                        callback?.let { DownloadPausedReporter(lastProgress, it, this@AppUpdateManager).report() }
                                    }
                                    startTime = currentTime
                                } catch (e: Exception) {
                                    Log.e(tag, "尝试恢复下载失败", e)
                                }
                            }
                        }
                        
                        DownloadManager.STATUS_SUCCESSFUL -> {
                            Log.d(tag, "下载成功，准备安装")
                            // Cleared first so the loop stops after this pass even if the file
                            // cannot be found.
                            isDownloading = false
                            val uriIndex = cursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI)
                            if (uriIndex != -1) {
                                val uriString = cursor.getString(uriIndex)
                                Log.d(tag, "下载文件URI: $uriString")
                                if (uriString != null) {
                                    val localUri = Uri.parse(uriString)
                                    val localPath = if (localUri.scheme == "file") {
                                        localUri.path
                                    } else {
                                        // 非file协议时根据URI末段拼出应用目录中的文件路径
                                        val downloadDir = context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS)
                                        // For a non-file URI the name is rebuilt from the URI's
                                        // last segment. The code takes the text after the final
                                        // slash, then the text after the final underscore, and
                                        // places it inside novel_app_<suffix>.apk in the app's
                                        // Downloads folder.
                                        val suffix = localUri.lastPathSegment
                                            ?.substringAfterLast('/')
                                            ?.substringAfterLast('_') ?: ""
                                        File(downloadDir, "novel_app_$suffix.apk").absolutePath
                                    }
                                    Log.d(tag, "下载文件路径: $localPath")
                                    val apkFile = if (localPath != null) File(localPath) else null
                                    if (apkFile != null && apkFile.exists()) {
                                        Log.d(tag, "文件存在，大小: ${apkFile.length()} 字节")
                                        CoroutineScope(Dispatchers.Main).launch {
                                            // Whichever of this loop and the receiver reaches Main
                                            // first adds the id and acts. With a listener the file
                                            // goes to reportCompletedAndInstall; without one,
                                            // installApk is called directly.
                                            if (finishedDownloads.add(id)) callback?.let { reportCompletedAndInstall(apkFile, it) } ?: installApk(apkFile)
                                        }
                                    } else {
                                        Log.e(tag, "文件不存在: ${apkFile?.absolutePath}")
                                    }
                                } else {
                                    Log.e(tag, "本地URI为null")
                                }
                            } else {
                                Log.e(tag, "找不到COLUMN_LOCAL_URI列")
                            }
                        }
                        
                        DownloadManager.STATUS_FAILED -> {
                            isDownloading = false
                            Log.e(tag, "下载失败，原因代码: $reason")
                            CoroutineScope(Dispatchers.Main).launch {
                                if (finishedDownloads.add(id)) callback?.let { DownloadFailedReporter(reason, it).report() }
                            }
                        }
                    }
                } else {
                    // No row means the download no longer exists, for example after cancelDownload
                    // removed it, so monitoring stops without a message.
                    Log.w(tag, "查询下载状态失败，cursor为空")
                    isDownloading = false
                }
                
                cursor.close()
                
                // 进度长时间没有变化时提示
                val now = System.currentTimeMillis()
                val elapsed = now - startTime
                // Runs on every pass, but only between 1 and 99 percent, so a download stuck at 0
                // or still waiting for its size gets no slow notice. For example, at 40% with no
                // change for 31 s, 31000 > 30000 reports 40 and resets startTime.
                if (lastProgress > 0 && lastProgress < 100 && elapsed > 30000) {
                    Log.w(tag, "下载似乎卡住了，已经${elapsed / 1000}秒没有进度更新")
                    CoroutineScope(Dispatchers.Main).launch {
                        callback?.let { DownloadSlowReporter(lastProgress, it, this@AppUpdateManager).report() }
                    }
                    startTime = now
                }
                
                // 延迟一段时间再查询，避免频繁查询
                Thread.sleep(500) // 每500毫秒查询一次
            } catch (e: InterruptedException) {
                // Interruption ends monitoring, which happens if the executor is stopped with
                // shutdownNow. release uses shutdown, which does not interrupt.
                Log.w(tag, "监控线程被中断", e)
                isDownloading = false
            } catch (e: Exception) {
                Log.e(tag, "监控下载进度失败", e)
                // errorCount is never reset, so the sixth exception over the whole download ends
                // monitoring and is reported through MonitorErrorReporter. Earlier exceptions wait
                // 1000 ms and retry.
                errorCount++
                
                if (errorCount > 5) {
                    CoroutineScope(Dispatchers.Main).launch {
                        callback?.let { MonitorErrorReporter(e, it).report() }
                    }
                    isDownloading = false
                } else {
                    // 短暂延迟后继续
                    try {
                        Thread.sleep(1000)
                    } catch (ie: InterruptedException) {
                        isDownloading = false
                    }
                }
            }
        }
        
        Log.d(tag, "下载监控结束，downloadId=$id")
    }
    
    // 取消下载
    fun cancelDownload() {
        // remove deletes the DownloadManager entry together with any downloaded or partial file.
        // The monitor stops on its next empty query, and removing the receiver means no completion
        // is handled afterwards.
        if (downloadId != -1L) {
            val downloadManager = context.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
            downloadManager.remove(downloadId)
            downloadId = -1
        }
        unregisterDownloadReceiver()
    }
    
    // 释放资源
    fun release() {
        // Cancels first so the download and receiver are gone, then clears the listener field,
        // then shuts down the executor. Shutdown lets a running loop finish but accepts no new
        // monitors.
        cancelDownload()
        callback = null
        executor.shutdown()
    }

    // 解析更新信息
    private suspend fun parseUpdateInfo(result: JSONObject, fromUrl: String, currentVersion: String, callback: ((Map<String, Any?>) -> Unit)?) {
        // getString throws JSONException when version is missing, and checkForUpdates treats that
        // like a server failure.
        val latestVersion = result.getString("version")
        val hasUpdate = isVersionNewer(latestVersion, currentVersion)
        // androidDownloadUrl takes precedence over downloadUrl. With neither key, the empty string
        // passes through resolveDownloadUrl unchanged.
        val downloadUrlRaw = when {
            result.has("androidDownloadUrl") -> result.getString("androidDownloadUrl")
            result.has("downloadUrl") -> result.getString("downloadUrl")
            else -> ""
        }
        val downloadUrl = resolveDownloadUrl(fromUrl, downloadUrlRaw)

        val info = mutableMapOf<String, Any>(
            "hasUpdate" to hasUpdate,
            "version" to latestVersion,
            "downloadUrl" to downloadUrl,
            "releaseNotes" to (result.optString("releaseNotes", "")),
            "forceUpdate" to result.optBoolean("forceUpdate", false)
        )
        // buildNumber and releaseDate appear in the map only when the server sends them.
        if (result.has("buildNumber")) {
            info["buildNumber"] = result.getString("buildNumber")
        }
        if (result.has("releaseDate")) {
            info["releaseDate"] = result.getString("releaseDate")
        }

        // Delivered on Main to the caller's own listener, not to the callback field.
        withContext(Dispatchers.Main) {
            callback?.let { VersionInfoDelivery(it, info).deliver() }
        }
    }

    /**
     * Blank values and absolute http or https values are returned as they are. Anything else is
     * resolved against the URL the version info came from.
     */
    private fun resolveDownloadUrl(baseUrl: String, rawUrl: String): String {
        if (rawUrl.isBlank()) return rawUrl
        if (rawUrl.startsWith("http://") || rawUrl.startsWith("https://")) return rawUrl

        return try {
            // java.net.URL resolution applies here: a base path of /updates/version.json with
            // files/app.apk gives /updates/files/app.apk on the same host, while /app.apk replaces
            // the whole path. A malformed base falls back to the raw value.
            URL(URL(baseUrl), rawUrl).toString()
        } catch (e: Exception) {
            Log.w(tag, "resolve download url failed, using raw value: $rawUrl", e)
            rawUrl
        }
    }
}
