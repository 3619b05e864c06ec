/*
 * Drives the update channel end to end under Robolectric. DartSide plays Dart, a local HttpServer
 * serves version files, and Robolectric's DownloadManager and package manager act for Android. The
 * tests cover version checks with a backup URL, a download whose shadow request is moved through
 * its states, the install intent and its refusals, cancelling and leaving, and unknown methods.
 * Each status the app sends is collected in DartSide.statuses and awaited as an exact map.
 */
package com.quasanex.novelapp;

import static com.quasanex.novelapp.MainActivity.APP_UPDATE_CHANNEL;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDownloadManager;

@RunWith(RobolectricTestRunner.class)
public class AppUpdateTest {
    private final DartSide dart = new DartSide();
    /**
     * The app's external downloads folder, where downloads are expected to land and where the test
     * APKs are written.
     */
    private final File downloads = dart.activity.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
    private HttpServer server;

    @Before
    public void startUpdateServer() throws IOException {
        // Port 0 lets the system pick a free port, and url() reads it back from the server's
        // address.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // downloadUrl is relative, so the check must resolve it against the version file's folder:
        // /app/version.json plus files/novel.apk gives /app/files/novel.apk.
        serve("/app/version.json", 200,
            "{\"version\":\"1.10.0\",\"downloadUrl\":\"files/novel.apk\",\"releaseNotes\":\"大纲视图\",\"forceUpdate\":true}");
        serve("/old/version.json", 200, "{\"version\":\"1.9.9\",\"downloadUrl\":\"https://example.org/a.apk\"}");
        // Answers 500 so that a failed check can be seen to carry this status code in its error.
        serve("/broken/version.json", 500, "boom");
        server.start();
    }

    @After
    public void stop() {
        server.stop(0);
        // One test destroys the activity itself, so the activity is only destroyed here while it
        // is still alive.
        if (!dart.activity.isDestroyed()) dart.controller.destroy();
    }

    private void serve(String path, int code, String body) {
        server.createContext(path, exchange -> {
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            // The length is the UTF-8 byte count, not the character count: each of the four
            // Chinese characters in the release notes takes three bytes.
            exchange.sendResponseHeaders(code, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    private Map<?, ?> check(String updateUrl, String backupUrl, String currentVersion) {
        return (Map<?, ?>) dart.call(APP_UPDATE_CHANNEL, "checkForUpdates",
            "updateUrl", updateUrl, "backupUrl", backupUrl, "currentVersion", currentVersion);
    }

    @Test
    public void checkComparesVersionsByNumberAndResolvesTheDownloadUrl() {
        // Versions are compared by number part by part: 10 > 9 makes 1.10.0 newer than 1.9.9,
        // while a string comparison would rank it older.
        Map<?, ?> info = check(url("/app/version.json"), null, "1.9.9");
        assertEquals(true, info.get("hasUpdate"));
        assertEquals("1.10.0", info.get("version"));
        assertEquals("大纲视图", info.get("releaseNotes"));
        assertEquals(true, info.get("forceUpdate"));
        assertEquals(url("/app/files/novel.apk"), info.get("downloadUrl"));
        assertEquals(false, check(url("/app/version.json"), null, "1.10.0").get("hasUpdate"));
        assertEquals(false, check(url("/old/version.json"), null, "1.10.0").get("hasUpdate"));
    }

    @Test
    public void checkFallsBackToTheBackupAndAnswersFailures() throws IOException {
        String down;
        // The socket is closed at once, which leaves a port on the same address that nothing
        // listens on, so calls to down fail to connect.
        try (ServerSocket socket = new ServerSocket(0, 1, server.getAddress().getAddress())) {
            down = "http://127.0.0.1:" + socket.getLocalPort() + "/version.json";
        }
        // The server has no context for /missing, so the first URL fails and the answer comes from
        // the backup.
        Map<?, ?> info = check(url("/missing/version.json"), url("/app/version.json"), "1.9.9");
        assertEquals(true, info.get("hasUpdate"));
        assertEquals(url("/app/files/novel.apk"), info.get("downloadUrl"));

        // When both sources fail, hasUpdate is false and the error mentions the backup's 500. With
        // no backup, an error key is still present.
        Map<?, ?> failed = check(down, url("/broken/version.json"), "1.0.0");
        assertEquals(false, failed.get("hasUpdate"));
        assertTrue(failed.get("error").toString().contains("500"));
        failed = check(down, null, "1.0.0");
        assertEquals(false, failed.get("hasUpdate"));
        assertTrue(failed.containsKey("error"));
    }

    /**
     * Requests from earlier downloads in the same test stay queued, so the newest one is taken as
     * the highest download id.
     */
    private ShadowDownloadManager.ShadowRequest download(String version) {
        assertEquals(DartSide.NULL, dart.call(APP_UPDATE_CHANNEL, "downloadUpdate", "downloadUrl", url("/app/novel.apk"), "version", version));
        DownloadManager manager = dart.activity.getSystemService(DownloadManager.class);
        try (Cursor cursor = manager.query(new DownloadManager.Query())) {
            long id = -1;
            while (cursor.moveToNext()) id = Math.max(id, cursor.getLong(cursor.getColumnIndex(DownloadManager.COLUMN_ID)));
            return shadowOf(shadowOf(manager).getRequest(id));
        }
    }

    private void waitForStatus(Map<String, Object> status) {
        // Matches a whole map, so a status with extra or missing keys does not count.
        DartSide.waitFor(() -> dart.statuses.contains(status));
    }

    private File apk(String name, int size) throws IOException {
        File file = new File(downloads, name);
        // Only the file's length matters to the install checks, so setLength makes a file of that
        // size without writing any content.
        try (RandomAccessFile out = new RandomAccessFile(file, "rw")) {
            out.setLength(size);
        }
        return file;
    }

    @Test
    public void downloadReportsProgressThenCompletesAndInstalls() throws IOException {
        shadowOf(dart.activity.getPackageManager()).setCanRequestPackageInstalls(true);
        ShadowDownloadManager.ShadowRequest request = download("1.10.0");
        // The destination name is built from the version: novel_app_1.10.0.apk.
        File apk = new File(downloads, "novel_app_1.10.0.apk");
        assertEquals(Uri.fromFile(apk), request.getDestination());
        assertEquals(url("/app/novel.apk"), request.getUri().toString());
        waitForStatus(Map.of("status", "downloading", "progress", 0));

        request.setTotalSize(4_000_000);
        // 1,000,000 of 4,000,000 bytes gives progress 25.
        request.setBytesSoFar(1_000_000);
        request.setStatus(DownloadManager.STATUS_RUNNING);
        waitForStatus(Map.of("status", "downloading", "progress", 25));

        // 2,000,000 bytes passes the size check that the 1000-byte file below fails.
        apk("novel_app_1.10.0.apk", 2_000_000);
        request.setStatus(DownloadManager.STATUS_SUCCESSFUL);
        waitForStatus(Map.of("status", "completed", "progress", 100, "filePath", apk.getAbsolutePath()));
        // The installer gets a content URI from the app's FileProvider rather than a file URI.
        Intent installer = shadowOf(dart.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, installer.getAction());
        assertEquals("application/vnd.android.package-archive", installer.getType());
        assertEquals("content", installer.getData().getScheme());
        assertEquals("com.quasanex.novelapp.fileprovider", installer.getData().getAuthority());
        assertTrue(installer.getData().getPath().endsWith(apk.getName()));
        waitForStatus(Map.of("status", "installing", "message", "正在打开安装界面"));

        // The system's completion broadcast arrives too: the installer still opens once.
        dart.activity.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
            .putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, request.getId()).setPackage(dart.activity.getPackageName()));
        // Idles the looper for two seconds of wall time, which gives a second install time to show
        // up if one were started.
        long settled = System.currentTimeMillis() + 2000;
        DartSide.waitFor(() -> System.currentTimeMillis() > settled);
        assertNull(shadowOf(dart.activity).getNextStartedActivity());
        assertEquals(1, dart.statuses.stream().filter(s -> "installing".equals(s.get("status"))).count());
    }

    @Test
    public void aFailedDownloadReportsItsCodeAndCancellingOrLeavingRemovesTheRequest() {
        download("1.10.0").setStatus(DownloadManager.STATUS_FAILED);
        // Robolectric's DownloadManager reports every reason as 0.
        waitForStatus(Map.of("status", "error", "error", "下载失败，错误代码: 0"));

        DownloadManager manager = dart.activity.getSystemService(DownloadManager.class);
        // cancelDownload answers null and removes the latest request from the DownloadManager.
        long cancelled = download("1.10.1").getId();
        assertEquals(DartSide.NULL, dart.call(APP_UPDATE_CHANNEL, "cancelDownload"));
        assertNull(shadowOf(manager).getRequest(cancelled));

        long left = download("1.10.2").getId();
        // Destroying the activity runs its onDestroy, which releases the update manager; after
        // that the pending request is gone.
        dart.controller.destroy();
        assertNull(shadowOf(manager).getRequest(left));
    }

    // The installer opening is in the download test: FileProvider keeps its roots across tests.
    @Test
    public void installRefusesAMissingOrSmallFileAndAnInstallThatIsNotAllowed() throws IOException {
        File missing = new File(downloads, "missing.apk");
        dart.call(APP_UPDATE_CHANNEL, "installApk", "filePath", missing.getAbsolutePath());
        waitForStatus(Map.of("status", "error", "error", "APK文件不存在: " + missing.getAbsolutePath()));

        // A 1000-byte file fails the size check, and the report carries the size in bytes.
        dart.call(APP_UPDATE_CHANNEL, "installApk", "filePath", apk("small.apk", 1000).getAbsolutePath());
        waitForStatus(Map.of("status", "error", "error", "APK文件大小异常: 1000 字节，可能下载不完整"));

        // With installs not allowed, a 1 MiB file gets past the size check but reports
        // PERMISSION_REQUIRED and opens no installer.
        shadowOf(dart.activity.getPackageManager()).setCanRequestPackageInstalls(false);
        dart.call(APP_UPDATE_CHANNEL, "installApk", "filePath", apk("novel.apk", 1024 * 1024).getAbsolutePath());
        DartSide.waitFor(() -> dart.statuses.stream().anyMatch(s -> "PERMISSION_REQUIRED".equals(s.get("code"))));
        assertNull(shadowOf(dart.activity).getNextStartedActivity());
    }

    @Test
    public void unknownUpdateMethodsAreNotImplemented() {
        // A method the update handler does not name falls through to result.notImplemented.
        assertEquals(DartSide.NOT_IMPLEMENTED, dart.call(APP_UPDATE_CHANNEL, "skipVersion"));
    }
}
