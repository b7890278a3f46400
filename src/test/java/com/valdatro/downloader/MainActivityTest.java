/*
 * Runs MainActivity end to end under Robolectric. Each test gets a new served folder and an
 * InfoServer on the port of info_url, and DownloadHost performs downloads over real HTTP. Polling
 * and downloads run on background threads, so waitFor advances the main looper and sleeps until a
 * condition holds. A test drives the app by putting an apk in served, which makes /info answer
 * isStop true, or in the downloads folder.
 */
package com.valdatro.downloader;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;

import androidx.core.content.FileProvider;

import app.download.core.util.ApkDownloader;
import com.sun.net.httpserver.HttpServer;
import com.valdatro.downloader.activity.MainActivity;
import com.valdatro.downloader.bean.ApkInfo;

import infoserver.InfoServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDownloadManager;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Map;
import java.util.Random;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = DownloadHost.class)
public class MainActivityTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    File served;
    HttpServer server;
    MainActivity activity;

    @Before
    public void setUp() throws Exception {
        served = tmp.newFolder();
        server = startServer();
        // FileProvider caches its roots, while each test gets new folders
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
    }

    @After
    public void tearDown() {
        // Frees the port so the next test's server can bind to the same one.
        server.stop(0);
    }

    static String infoUrl() {
        return RuntimeEnvironment.getApplication().getString(R.string.info_url);
    }

    HttpServer startServer() throws Exception {
        // The port is taken from info_url, so the app's fixed URL reaches this server.
        return InfoServer.start(Uri.parse(infoUrl()).getPort(), served);
    }

    byte[] serveApk(String name, int size) throws Exception {
        byte[] apk = new byte[size];
        // Seeding with the size makes content repeatable, so two 1000-byte apks written in one
        // test are identical.
        new Random(size).nextBytes(apk);
        Files.write(new File(served, name).toPath(), apk);
        return apk;
    }

    ApkInfo apkInfo(String fileName) {
        ApkInfo info = new ApkInfo();
        info.url = infoUrl().replace("/info", "/files/") + fileName;
        info.fileName = fileName;
        return info;
    }

    File downloads() {
        return RuntimeEnvironment.getApplication().getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
    }

    ShadowDownloadManager downloadManager() {
        return Shadow.extract(activity.getSystemService(DownloadManager.class));
    }

    ShadowDownloadManager.ShadowRequest request() {
        // Assumes exactly one download; it takes the first row of an unfiltered query.
        Cursor cursor = activity.getSystemService(DownloadManager.class).query(new DownloadManager.Query());
        assertTrue(cursor.moveToFirst());
        return shadowOf(downloadManager().getRequest(cursor.getLong(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_ID))));
    }

    String text() {
        return activity.textView.getText().toString();
    }

    Intent startedActivity() {
        return shadowOf(activity).peekNextStartedActivity();
    }

    static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Runs at most 300 rounds of 100 ms looper time plus 20 ms of real sleep, so at least 6
        // seconds pass before the final assert fails.
        for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
        assertTrue(done.getAsBoolean());
    }

    @Test
    public void showsTheMessageAndPollsUntilStop() throws Exception {
        activity = Robolectric.setupActivity(MainActivity.class);
        waitFor(() -> text().equals(InfoServer.WAITING));
        // With no apk served, /info answers isStop false, so nothing is downloaded.
        assertEquals(0, downloadManager().getRequestCount());

        // Adding the file while the activity polls makes the next poll return isStop true.
        serveApk("app.apk", 1000);
        waitFor(() -> downloadManager().getRequestCount() == 1);
        assertEquals(apkInfo("app.apk").url, request().getUri().toString());
    }

    @Test
    public void downloadsWithProgressThenInstalls() throws Exception {
        byte[] apk = serveApk("app.apk", 100_000);
        activity = Robolectric.setupActivity(MainActivity.class);
        // The wait covers both the install intent and progress 100, because they arrive by
        // different paths.
        waitFor(() -> startedActivity() != null && activity.progressSeekBar.getProgress() == 100);

        assertEquals(activity.getString(R.string.download_progress, 100_000L, 100_000L), text());
        assertArrayEquals(apk, Files.readAllBytes(new File(downloads(), "app.apk").toPath()));
        Intent install = startedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals("content://com.valdatro.downloader.fileprovider/downloads/app.apk", install.getData().toString());
        // Every cursor the app obtained through query must be closed by the end.
        assertTrue(((DownloadHost) downloadManager()).queried.stream().allMatch(Cursor::isClosed));
    }

    @Test
    public void installsAnApkAlreadyDownloaded() throws Exception {
        // The file in downloads matches the served one, so no request is made.
        Files.write(new File(downloads(), "app.apk").toPath(), serveApk("app.apk", 1000));
        activity = Robolectric.setupActivity(MainActivity.class);
        waitFor(() -> startedActivity() != null);
        assertEquals(0, downloadManager().getRequestCount());
    }

    @Test
    public void showsAFailedRequestThenRecovers() throws Exception {
        // The server is stopped before the activity starts, so the first poll fails; a new server
        // on the same port then shows that polling continues after a failure.
        server.stop(0);
        activity = Robolectric.setupActivity(MainActivity.class);
        waitFor(() -> text().equals(activity.getString(R.string.request_fail)));
        server = startServer();
        waitFor(() -> text().equals(InfoServer.WAITING));
    }

    @Test
    public void showsAFailedDownload() throws Exception {
        serveApk("app.apk", 1000);
        // the download's destination can't be written
        assertTrue(new File(downloads(), "app.apk").mkdir());
        activity = Robolectric.setupActivity(MainActivity.class);
        waitFor(() -> text().equals(activity.getString(R.string.download_fail)));
    }

    @Test
    public void sendsTheHeaderAndRemovesStaleApks() throws Exception {
        Files.write(new File(downloads(), "app.apk").toPath(), new byte[1000]);
        Files.write(new File(downloads(), "old.apk").toPath(), new byte[10]);
        Files.write(new File(downloads(), "notes.txt").toPath(), new byte[10]);
        // Nothing is served, so /info keeps answering isStop false and only the direct
        // ApkDownloader.start call below downloads.
        activity = Robolectric.setupActivity(MainActivity.class);
        ApkInfo info = apkInfo("app.apk");
        info.fileSizeNum = 1000;
        info.header = Map.of("Authorization", "token");
        ApkDownloader.start(activity, info);
        waitFor(() -> downloadManager().getRequestCount() == 1);

        // The header from info.header reaches the request as its first header.
        assertEquals("token", request().getRequestHeaders().get(0).second);
        assertTrue(new File(downloads(), "app.apk").exists());
        // The other .apk is gone afterwards, while app.apk and the non-apk file remain.
        assertFalse(new File(downloads(), "old.apk").exists());
        assertTrue(new File(downloads(), "notes.txt").exists());
    }

    @Test
    public void finishesWhenAWatchedPackageIsAdded() throws Exception {
        activity = Robolectric.setupActivity(MainActivity.class);
        ApkDownloader downloader = new ApkDownloader(activity, apkInfo("app.apk"));
        // Set before startDownload, so that packageReceiver is registered for
        // ACTION_PACKAGE_ADDED.
        downloader.watchPackage = true;
        downloader.startDownload();
        Intent added = new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.example.app"));
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getReceiversForIntent(added).contains(downloader.packageReceiver));
        // Android hands the receiver the activity that registered it (Robolectric hands its ContextImpl)
        downloader.packageReceiver.onReceive(activity, added);
        // A package-added broadcast finishes the activity.
        assertTrue(activity.isFinishing());
    }
}
