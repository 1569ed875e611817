/*
 * Runs downloads one after another on IntentService's worker thread, while cancels take effect at
 * once through onStartCommand. A cancel records a time per uri in cancelTimes, and each download
 * checks it against its own request time before starting and before writing each chunk. Every step
 * is reported by a local broadcast built with resultOf, so receivers can match it to its request:
 * DOWNLOADING, then PROGRESS for each chunk, then DOWNLOADED, CANCELLED or ERROR.
 */
package com.telnenia.classicalmusicoffline;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads one uri at a time with an HTTP GET into EXTRA_TO_PATH. Each broadcast carries the
 * extras the download was started with. ACTION_CANCEL is handled at once in onStartCommand: it
 * cancels the uri's download that was requested before the cancel, queued or running.
 */
public class FileDownloader extends IntentService {
    /**
     * 64 KiB per read. A PROGRESS broadcast follows every chunk written.
     */
    private static final int BUFFER_SIZE = 64 * 1024;
    /**
     * The time of the last cancel of each uri.
     */
    private final Map<String, Long> cancelTimes = new ConcurrentHashMap<>();
    private LocalBroadcastManager broadcastManager;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && AudioCacheService.ACTION_CANCEL_DOWNLOAD.equals(intent.getAction())) {
            String uri = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
            if (uri != null) {
                // Without a timestamp, the cancel counts from now.
                cancelTimes.put(uri, intent.getLongExtra(AudioCacheService.EXTRA_TIMESTAMP, System.currentTimeMillis()));
            }
        }
        // The cancel is queued like any request, and onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }

    private boolean isCancelled(String uri, long timestamp) {
        Long cancelTime = cancelTimes.get(uri);
        // A download requested at 1000 and cancelled with time 1500 is cancelled; a new request
        // for the same uri at 2000 is not.
        return cancelTime != null && cancelTime >= timestamp;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null || AudioCacheService.ACTION_CANCEL_DOWNLOAD.equals(intent.getAction())) {
            return;
        }
        String uri = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
        String toPath = intent.getStringExtra(AudioCacheService.EXTRA_TO_PATH);
        // A request without a timestamp counts as 0, so any earlier cancel of its uri stops it.
        long timestamp = intent.getLongExtra(AudioCacheService.EXTRA_TIMESTAMP, 0);
        if (isCancelled(uri, timestamp)) {
            broadcast(AudioCacheService.FileDownloaderReceiver.BROADCAST_CANCELLED, intent);
            return;
        }
        broadcast(AudioCacheService.FileDownloaderReceiver.BROADCAST_DOWNLOADING, intent);
        File file = new File(toPath);
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(uri).openConnection();
            connection.setRequestProperty("Accept", intent.getStringExtra(AudioCacheService.EXTRA_ACCEPT_HEADER));
            // Connects and reads the status line. Any code other than 200 ends with ERROR before
            // the target file is opened.
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                broadcastError(intent, "HTTP " + code + " " + connection.getResponseMessage());
                return;
            }
            String mimeType = connection.getContentType();
            if (mimeType != null) {
                // Parameters are stripped before the match, so audio/mpeg; charset=x becomes
                // audio/mpeg. The match is exact and case-sensitive, and a missing Content-Type
                // skips the check.
                mimeType = mimeType.split(";")[0].trim();
                ArrayList<String> unacceptable = intent.getStringArrayListExtra(AudioCacheService.EXTRA_UNACCEPTABLE_MIME_TYPES);
                if (unacceptable != null && unacceptable.contains(mimeType)) {
                    broadcastError(intent, "Unacceptable MIME type " + mimeType + ": " + uri);
                    return;
                }
            }
            // Is -1 when the server sends no length, and that -1 is passed on as the total.
            long total = connection.getContentLength();
            long written = 0;
            InputStream in = connection.getInputStream();
            // Replaces any file already at toPath.
            OutputStream out = new FileOutputStream(file);
            try {
                byte[] buffer = new byte[BUFFER_SIZE];
                int count;
                // read returns -1 at the end of the stream, which ends the loop.
                while ((count = in.read(buffer)) > 0) {
                    // Checked before each write, so a cancel made during a download stops it at
                    // the next chunk and the partial file is removed.
                    if (isCancelled(uri, timestamp)) {
                        out.close();
                        file.delete();
                        broadcast(AudioCacheService.FileDownloaderReceiver.BROADCAST_CANCELLED, intent);
                        return;
                    }
                    out.write(buffer, 0, count);
                    written += count;
                    broadcastManager.sendBroadcast(resultOf(AudioCacheService.FileDownloaderReceiver.BROADCAST_PROGRESS, intent)
                            .putExtra(AudioCacheService.EXTRA_PROGRESS_BYTES, written)
                            .putExtra(AudioCacheService.EXTRA_TOTAL_BYTES, total));
                }
            } finally {
                out.close();
                in.close();
            }
            // Sent only after both streams are closed in the finally block.
            broadcast(AudioCacheService.FileDownloaderReceiver.BROADCAST_DOWNLOADED, intent);
        } catch (IOException e) {
            // Any I/O failure, while connecting or while copying, removes the partial file.
            file.delete();
            broadcastError(intent, e.toString());
        } finally {
            if (connection != null) {
                // Also runs on the early returns for an HTTP error, a refused MIME type or a
                // cancel.
                connection.disconnect();
            }
        }
    }

    private void broadcastError(Intent request, String message) {
        broadcastManager.sendBroadcast(resultOf(AudioCacheService.FileDownloaderReceiver.BROADCAST_ERROR, request)
                .putExtra(AudioCacheService.EXTRA_ERROR_MESSAGE, message));
    }

    private void broadcast(String action, Intent request) {
        broadcastManager.sendBroadcast(resultOf(action, request));
    }

    /**
     * A result broadcast that carries the extras of the request.
     */
    static Intent resultOf(String action, Intent request) {
        Intent intent = new Intent(action);
        // The receivers' filters add CATEGORY_DEFAULT, and the category is added here as well.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtras(request);
        return intent;
    }
}
