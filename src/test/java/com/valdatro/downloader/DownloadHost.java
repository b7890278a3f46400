/*
 * Acts as a Robolectric shadow of DownloadManager that tests install through @Config(shadows =
 * DownloadHost.class). enqueue starts one thread per request, and that thread runs transfer.
 * transfer updates the ShadowRequest's status, size and bytes while the app reads them through
 * query. query records every cursor it returns, so a test can check afterwards that the app closed
 * each one.
 */
package com.valdatro.downloader;

import android.app.DownloadManager;
import android.content.Intent;
import android.database.Cursor;
import android.util.Pair;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDownloadManager;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The host's part that Robolectric's DownloadManager leaves out, as the real service does it:
 * each request reads an unknown total while pending, then its URI is fetched with its headers
 * into its destination (status running, then successful or failed) and
 * ACTION_DOWNLOAD_COMPLETE is sent. It keeps the cursors that it hands out.
 */
@Implements(DownloadManager.class)
public class DownloadHost extends ShadowDownloadManager {
    /**
     * A copy-on-write list, so a test can stream it while query may still be adding to it from
     * another thread.
     */
    final List<Cursor> queried = new CopyOnWriteArrayList<>();

    @Implementation
    @Override
    protected Cursor query(DownloadManager.Query query) {
        Cursor cursor = super.query(query);
        queried.add(cursor);
        return cursor;
    }

    @Implementation
    @Override
    protected long enqueue(DownloadManager.Request request) {
        ShadowRequest shadow = Shadow.extract(request);
        // These are set before super.enqueue and before the thread starts, so the first query
        // already shows the request as pending with total -1.
        shadow.setTotalSize(-1);
        shadow.setStatus(DownloadManager.STATUS_PENDING);
        long id = super.enqueue(request);
        new Thread(() -> transfer(id, shadow)).start();
        return id;
    }

    static void transfer(long id, ShadowRequest request) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(request.getUri().toString()).openConnection();
            for (Pair<String, String> header : request.getRequestHeaders()) {
                connection.setRequestProperty(header.first, header.second);
            }
            // Any non-2xx answer goes to the catch and ends as STATUS_FAILED, such as a 404 for a
            // missing file; the broadcast is still sent.
            if (connection.getResponseCode() / 100 != 2) {
                throw new IOException("HTTP " + connection.getResponseCode());
            }
            // getContentLengthLong gives -1 when the server sends no length, and the total then
            // stays unknown.
            request.setTotalSize(connection.getContentLengthLong());
            request.setStatus(DownloadManager.STATUS_RUNNING);
            try (InputStream in = connection.getInputStream();
                 OutputStream out = new FileOutputStream(request.getDestination().getPath())) {
                byte[] buffer = new byte[8192];
                // bytesSoFar grows by each chunk of at most 8192 bytes, so a 100000-byte file
                // takes at least 13 reads; read returns -1 at end of stream, which ends the loop.
                for (int n; (n = in.read(buffer)) > 0; ) {
                    out.write(buffer, 0, n);
                    request.setBytesSoFar(request.getBytesSoFar() + n);
                }
            }
            request.setStatus(DownloadManager.STATUS_SUCCESSFUL);
        } catch (IOException e) {
            request.setStatus(DownloadManager.STATUS_FAILED);
        }
        // The broadcast goes out after the final status is set, on success or failure, so a
        // receiver that queries it sees the end state.
        RuntimeEnvironment.getApplication().sendBroadcast(
                new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
    }
}
