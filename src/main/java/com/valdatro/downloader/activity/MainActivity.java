/*
 * Polls the update-info URL every QUERY_INTERVAL seconds and shows each answer's message; once an
 * answer has isStop set, it installs or downloads the apk. Each RepeatTimer tick starts a new
 * thread for the HTTP request and parsing, and runOnUiThread hands the ApkInfo back to
 * updateApkInfo. The field info holds the latest answer; the timer callback and updateApkInfo both
 * read its isStop. updateDownloadInfo draws a DownloadInfo's progress or failure on the bar and
 * the text.
 */
package com.valdatro.downloader.activity;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

import com.valdatro.downloader.R;
import com.valdatro.downloader.bean.ApkInfo;
import com.valdatro.downloader.bean.DownloadInfo;
import com.valdatro.downloader.view.ProgressSeekBar;

import org.json.JSONObject;

import app.download.core.util.ApkDownloader;
import app.download.core.util.JsonHttpRequest;
import app.download.core.util.JsonUtils;
import app.download.core.util.RepeatTimer;

/**
 * 描述 启动页：轮询更新信息接口，拿到 apk 信息后下载并安装
 */
public class MainActivity extends Activity {
    // 轮询间隔（秒）
    public static final float QUERY_INTERVAL = 3;

    /**
     * Starts as a non-null object so the first tick and the first updateApkInfo call can read
     * isStop before any answer has arrived.
     */
    public ApkInfo info = new ApkInfo();
    public ProgressSeekBar progressSeekBar;
    public TextView textView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        progressSeekBar = findViewById(R.id.progress);
        textView = findViewById(R.id.text);
        // Each tick starts its own thread, so with a slow server several queries can be in flight
        // at once; the isStop check in updateApkInfo drops answers that arrive after the download
        // began.
        RepeatTimer.start(() -> {
            if (info.isStop) {
                return false;
            }
            // 网络请求放在子线程
            new Thread(this::queryApkInfo).start();
            return true;
        }, 0, QUERY_INTERVAL);
    }

    public void queryApkInfo() {
        JSONObject json = JsonHttpRequest.requestJson(getString(R.string.info_url), null);
        // A failed request (null JSON) becomes a fresh ApkInfo flagged isRequestFail, so the
        // screen shows request_fail and polling goes on.
        ApkInfo apkInfo = json == null ? new ApkInfo() : JsonUtils.parseObject(json.toString(), ApkInfo.class);
        apkInfo.isRequestFail = json == null;
        runOnUiThread(() -> updateApkInfo(apkInfo));
    }

    public void updateApkInfo(ApkInfo apkInfo) {
        // 已开始下载，忽略之后到达的查询结果
        if (info.isStop) {
            return;
        }
        // info is replaced before isStop is tested, so a stop answer both ends later queries at
        // the tick and makes later answers return early above.
        info = apkInfo;
        textView.setText(apkInfo.isRequestFail ? getString(R.string.request_fail) : apkInfo.msg);
        if (!apkInfo.isStop) {
            return;
        }
        // An apk the downloader already finds on disk is installed with no new download request.
        if (ApkDownloader.isApkDownloaded(this, apkInfo)) {
            ApkDownloader.installApk(this, apkInfo);
        } else {
            ApkDownloader.start(this, apkInfo);
        }
    }

    public void updateDownloadInfo(DownloadInfo downloadInfo) {
        if (downloadInfo.isDownloadFail) {
            textView.setText(R.string.download_fail);
            return;
        }
        // The cast truncates, so 99.9 percent shows as 99.
        progressSeekBar.setProgress((int) downloadInfo.downloadPercent);
        textView.setText(getString(R.string.download_progress, downloadInfo.downloadSize, downloadInfo.fileSize));
    }
}
