/*
 * Downloads an APK through the system DownloadManager into the app's external Downloads folder,
 * then opens the package installer on it. start runs restartDownload on a background thread. That
 * path enqueues the request, registers a completion receiver and starts a polling thread that
 * sends DownloadInfo snapshots to MainActivity on its UI thread. The receiver calls checkStatus,
 * which on success or failure unregisters itself and sets the shared volatile finished flag to
 * stop polling; on success it also calls installApk. downloadManager and downloadId are set only
 * in startDownload, so checkStatus and both query methods must run after it.
 */
package app.download.core.util;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;

import androidx.core.content.FileProvider;

import com.valdatro.downloader.activity.MainActivity;
import com.valdatro.downloader.bean.ApkInfo;
import com.valdatro.downloader.bean.DownloadInfo;

import java.io.File;
import java.io.IOException;
import java.util.Map;

public class ApkDownloader {
    public MainActivity activity;
    public ApkInfo info;
    /**
     * Stays 0 until enqueue returns the real id; every query in this class filters by this value.
     */
    public long downloadId = 0L;
    public String notificationTitle = "正在下载";
    public String notificationDescription = "请稍等";
    public DownloadManager downloadManager;
    public BroadcastReceiver completeReceiver;
    // 控制是否监听安装广播
    public boolean watchPackage;
    /**
     * Registered only when watchPackage is true at enqueue time. restartDownload sets it to false,
     * so on that path this receiver is never registered.
     */
    public BroadcastReceiver packageReceiver;

    // 标记下载是否已结束（成功或失败），用于停止轮询
    public volatile boolean finished = false;

    public ApkDownloader(MainActivity activity, ApkInfo info) {
        // Ignores the intent's extras and re-queries by downloadId, so only the state of this
        // downloader's own download decides what happens.
        completeReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                checkStatus();
            }
        };
        packageReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Unregisters itself on the first package added, replaced or removed event, then
                // finishes the host if the context is an Activity.
                if (context != null && packageReceiver != null) {
                    context.unregisterReceiver(packageReceiver);
                    if (context instanceof Activity) {
                        ((Activity) context).finish();
                    }
                }
            }
        };
        this.activity = activity;
        this.info = info;
    }

    /**
     * Each call builds a fresh downloader with its own receivers and does the folder cleanup and
     * the enqueue off the calling thread.
     */
    public static void start(MainActivity activity, ApkInfo info) {
        new Thread() {
            @Override
            public void run() {
                new ApkDownloader(activity, info).restartDownload();
            }
        }.start();
    }

    // 在下载目录中创建标记文件
    public static void ensureDownloadDir(Context context) {
        // Creates the marker file at this fixed name in the app's external Downloads folder. An
        // existing file is left alone, and a failed creation is ignored.
        final String fPath = context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS) + "/AB861757AE8A4646A089187B2098100F";
        File f = new File(fPath);
        if (!f.exists()) {
            try {
                f.createNewFile();
            } catch (IOException e) {
            }
        }
    }

    /**
     * Looks for the file under info.getFileName() in the same folder startDownload writes to. It
     * changes the file's mode, then starts an ACTION_VIEW with the APK MIME type.
     * FLAG_ACTIVITY_NEW_TASK lets this start from a non-Activity context.
     */
    public static void installApk(Context c, ApkInfo info) {
        // 准备文件
        ensureDownloadDir(c);
        // 文件路径
        String fPath = c.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS) + "/" + info.getFileName();
        // 设置权限
        grantFilePermission(fPath);

        // 调用系统安装器
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {//判断版本大于等于7.0
            File file = new File(fPath);
            Uri contentUri = FileProvider.getUriForFile(c, c.getPackageName() + ".fileprovider", file);
            // 授予临时读取权限
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.setDataAndType(contentUri, "application/vnd.android.package-archive");
        } else {
            intent.setDataAndType(Uri.fromFile(new File(fPath)), "application/vnd.android.package-archive");
        }
        c.startActivity(intent);
    }

    public static boolean isApkDownloaded(Context c, ApkInfo info) {
        // 文件路径
        String fPath = c.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS) + "/" + info.getFileName();
        File apk = new File(fPath);
        // Checks the byte count exactly. For example, a partial 3,000,000-byte file against
        // fileSizeNum 5,000,000 returns false.
        return apk.exists() && apk.length() == info.getFileSizeNum();
    }


    public static void grantFilePermission(String path) {
        // Runs chmod as a separate process. The process isn't waited on and its exit code isn't
        // read; only a failure to launch it is caught and printed.
        String[] command = {"chmod", "777", path};
        Runtime runtime = Runtime.getRuntime();
        try {
            runtime.exec(command);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }


    /**
     * Reads the single row for downloadId. Paused, pending and running are no-ops, so only the two
     * end states act. If the row is missing, only the cursor is closed.
     */
    public final void checkStatus() {
        DownloadManager.Query query = new DownloadManager.Query();
        query.setFilterById(downloadId);
        Cursor c = downloadManager.query(query);
        if (c.moveToFirst()) {
            int status = c.getInt(c.getColumnIndex(DownloadManager.COLUMN_STATUS));
            switch (status) {
                case DownloadManager.STATUS_PAUSED: {
                    break;
                }
                case DownloadManager.STATUS_PENDING: {
                    break;
                }
                case DownloadManager.STATUS_RUNNING: {
                    break;
                }
                case DownloadManager.STATUS_SUCCESSFUL: {
                    // Unregistering first means later DOWNLOAD_COMPLETE broadcasts from other
                    // downloads can't reach this receiver and run the install again.
                    if (activity != null && completeReceiver != null) {
                        activity.unregisterReceiver(completeReceiver);
                    }
                    // The polling loop reads this flag at the top of each round, so it stops
                    // before its next query.
                    finished = true;
                    installApk(activity, info);
                    break;
                }
                case DownloadManager.STATUS_FAILED: {
                    // 下载失败也移除广播
                    if (activity != null && completeReceiver != null) {
                        activity.unregisterReceiver(completeReceiver);
                    }
                    finished = true;
                    break;
                }
            }
        }
        c.close();
    }

    /**
     * Each round makes one queryCurrentInfo call and posts the result to
     * MainActivity.updateDownloadInfo on the UI thread. A missing row, a failed status or
     * completion ends the loop. The three handlers differ only in name.
     */
    public final void startProgressPolling() {
        new Thread() {
            @Override
            public void run() {
                while (!finished) {
                    DownloadInfo currentInfo = queryCurrentInfo();
                    // A null result means the cursor or the row is gone. It is reported as a new
                    // DownloadInfo with only isDownloadFail set and every size and percent at 0.
                    if (currentInfo == null) {
                        DownloadInfo failedInfo = new DownloadInfo();
                        failedInfo.setDownloadFail(true);
                        activity.runOnUiThread(() -> onFailed(failedInfo));
                        break;
                    } else if (currentInfo.isDownloadFail) {
                        activity.runOnUiThread(() -> onFailed(currentInfo));
                        break;
                    } else if (currentInfo.isComplete) {
                        // Forces downloadSize to fileSize and the percent to exactly 100, so the
                        // last update shows a full bar whatever the float division gave.
                        currentInfo.setDownloadSize(currentInfo.fileSize);
                        currentInfo.setDownloadPercent(100);
                        activity.runOnUiThread(() -> onComplete(currentInfo));
                        break;
                    } else {
                        activity.runOnUiThread(() -> onProgress(currentInfo));
                    }
                    try {
                        // Thread.sleep of 1 millisecond, so the loop queries DownloadManager about
                        // as fast as it answers.
                        sleep(1);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }

            private void onFailed(DownloadInfo currentInfo) {
                activity.updateDownloadInfo(currentInfo);
            }

            private void onComplete(DownloadInfo currentInfo) {
                activity.updateDownloadInfo(currentInfo);
            }

            private void onProgress(DownloadInfo currentInfo) {
                activity.updateDownloadInfo(currentInfo);
            }
        }.start();
    }

    public final void startDownload() {
        String url = info.getUrl();
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
        Map<String, String> header = info.getHeader();
        // A null or empty header map adds no headers; otherwise each entry becomes one request
        // header.
        if (header != null && header.size() > 0) {
            for (String key : info.getHeader().keySet()) {
                request.addRequestHeader(key, info.getHeader().get(key));
            }
        }
        request.setAllowedOverRoaming(true);
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE);
        request.setTitle(notificationTitle);
        request.setDescription(notificationDescription);
        request.setVisibleInDownloadsUi(true);

        ensureDownloadDir(activity);
        File downloadDir = activity.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
        File[] files = downloadDir.listFiles();
        // Deletes every .apk in the folder except one whose name and length both match info. For
        // example, app.apk at exactly fileSizeNum bytes is kept, while a shorter app.apk and any
        // other.apk are deleted.
        for (File file : files) {
            if (!file.isFile() || !file.getName().endsWith(".apk")) continue;
            if (file.getName().equals(this.info.getFileName()) && file.length() == this.info.fileSizeNum) continue;
            file.delete();

        }
        request.setDestinationUri(Uri.fromFile(new File(downloadDir.getAbsolutePath() + "/" + info.getFileName())));
        downloadManager = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
        // downloadId must be set before the receiver and the poller are started below, since both
        // query by it.
        downloadId = downloadManager.enqueue(request);

        if (watchPackage) {
            IntentFilter filter = new IntentFilter();
            filter.addAction(Intent.ACTION_PACKAGE_ADDED);
            filter.addAction(Intent.ACTION_PACKAGE_REPLACED);
            filter.addAction(Intent.ACTION_PACKAGE_REMOVED);
            filter.addDataScheme("package");
            activity.registerReceiver(packageReceiver, filter);
        }
        activity.registerReceiver(completeReceiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
        startProgressPolling();
    }

    /**
     * Reads total bytes, downloaded bytes and status for one id. For example, 500,000 of 2,000,000
     * bytes gives isComplete false and a percent of 25.0. A missing row returns an all-zero,
     * all-false DownloadInfo rather than null.
     */
    public final DownloadInfo queryDownloadInfo(long downloadId) {
        DownloadManager.Query query = new DownloadManager.Query().setFilterById(downloadId);
        Cursor cursor = downloadManager.query(query);
        if (cursor.moveToFirst()) {
            int sizeIndex = cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_TOTAL_SIZE_BYTES);
            int downloadedIndex = cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR);
            long size = cursor.getLong(sizeIndex);
            long downloaded = cursor.getLong(downloadedIndex);
            boolean failed = cursor.getInt(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS)) == DownloadManager.STATUS_FAILED;
            cursor.close();
            // Arguments follow DownloadInfo's field order: fileSize, downloadSize, isComplete,
            // downloadPercent, isDownloadFail.
            return new DownloadInfo(size, downloaded, downloaded == size, (float) (downloaded * 100.0 / size), failed);
        }
        cursor.close();
        return new DownloadInfo();
    }

    /**
     * The first query only checks that the row exists and returns null if it doesn't, which the
     * poller treats as a failure. The values come from a second query in queryDownloadInfo.
     */
    public final DownloadInfo queryCurrentInfo() {
        DownloadManager.Query query = new DownloadManager.Query().setFilterById(downloadId);
        Cursor cursor = downloadManager.query(query);
        if (cursor == null) {
            return null; // 避免 NPE
        }
        if (!cursor.moveToFirst()) {
            // 记得用完关闭游标，避免泄漏
            if (!cursor.isClosed()) {
                cursor.close();
            }
            return null;
        }
        DownloadInfo downloadInfo = queryDownloadInfo(downloadId);
        if (!cursor.isClosed()) {
            cursor.close();
        }
        return downloadInfo;
    }

    // 重新开始下载
    public final void restartDownload() {
        // 不监听安装广播
        watchPackage = false;
        // 重新开始下载
        startDownload();
    }
}
