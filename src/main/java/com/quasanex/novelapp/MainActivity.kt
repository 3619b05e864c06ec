/*
 * Wires the Flutter engine's two method channels to native work. Calls on the background service
 * channel go straight to BackgroundServiceManager.handleMethodCall. Calls on the update channel
 * are dispatched by name to one AppUpdateManager, whose status maps return to Dart as
 * onUpdateStatus calls on that same channel. The manager is kept in a field so onDestroy can
 * release it.
 */
package com.quasanex.novelapp

import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodChannel
import java.io.File

/** The Flutter screen: joins the background service and the app updates to their channels. */
class MainActivity : FlutterActivity() {
    /**
     * Null until configureFlutterEngine runs, so onDestroy skips release when the engine was never
     * configured.
     */
    private var appUpdateManager: AppUpdateManager? = null

    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        super.configureFlutterEngine(flutterEngine)
        val messenger = flutterEngine.dartExecutor.binaryMessenger

        val backgroundServiceManager = BackgroundServiceManager(this)
        MethodChannel(messenger, BACKGROUND_SERVICE_CHANNEL)
            .setMethodCallHandler(backgroundServiceManager::handleMethodCall)

        val updateManager = AppUpdateManager(this)
        appUpdateManager = updateManager
        val updateChannel = MethodChannel(messenger, APP_UPDATE_CHANNEL)
        // The same sender serves as the manager's standing callback and as the per-download
        // callback given to downloadUpdate.
        val onStatus: (Map<String, Any?>) -> Unit = { updateChannel.invokeMethod("onUpdateStatus", it) }
        // Install reports go to the Dart side even when no download started the install.
        updateManager.callback = onStatus
        // checkForUpdates answers later with the map its callback gets. The other methods answer
        // null at once and report their progress through onStatus. A missing required argument
        // makes !! throw; only backupUrl may be null.
        updateChannel.setMethodCallHandler { call, result ->
            when (call.method) {
                "checkForUpdates" -> updateManager.checkForUpdates(
                    call.argument<String>("updateUrl")!!,
                    call.argument<String>("backupUrl"),
                    call.argument<String>("currentVersion")!!
                ) { result.success(it) }
                "downloadUpdate" -> {
                    updateManager.downloadUpdate(call.argument<String>("downloadUrl")!!, call.argument<String>("version")!!, onStatus)
                    result.success(null)
                }
                "installApk" -> {
                    updateManager.installApk(File(call.argument<String>("filePath")!!))
                    result.success(null)
                }
                "cancelDownload" -> {
                    updateManager.cancelDownload()
                    result.success(null)
                }
                else -> result.notImplemented()
            }
        }
    }

    override fun onDestroy() {
        appUpdateManager?.release()
        super.onDestroy()
    }

    companion object {
        const val BACKGROUND_SERVICE_CHANNEL = "com.quasanex.novelapp/background_service"
        const val APP_UPDATE_CHANNEL = "com.quasanex.novelapp/app_update"
    }
}
