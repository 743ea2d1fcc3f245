/*
 * Downloads a URI to a file on the IntentService worker thread, one queued request at a time, and
 * reports each stage as a local broadcast (DOWNLOADING, PROGRESS, DOWNLOADED, ERROR or CANCELLED).
 * Every broadcast carries the extras of the request, with FROM_URI and paths overridden. Cancel
 * requests are handled in onStartCommand on the main thread. They set volatile flags that the
 * worker reads after the download returns and that ProgressListener returns from each onProgress
 * call to DownloadHelper. The fromUri and timestamp fields hold the request currently being
 * downloaded, so that a cancel can be matched against it.
 */
package com.bririvia.rajamziane;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

public class FileDownloader extends IntentService {
    /**
     * Set in onCreate and used for every status broadcast, so the broadcasts stay inside this
     * app's process.
     */
    LocalBroadcastManager broadcastManager;
    /**
     * Replaced for each download; it is volatile because onStartCommand and onDestroy flag it from
     * the main thread while the worker thread downloads.
     */
    volatile ProgressListener progressListener;
    /**
     * The URI and timestamp of the download in progress, written by the worker thread and compared
     * in onStartCommand.
     */
    private volatile String fromUri;
    private volatile boolean cancelled;
    private volatile long timestamp;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Flags a running download as cancelled so that it stops when the service is destroyed.
        cancelled = true;
        if (progressListener != null) {
            progressListener.cancelled = true;
        }
        super.onDestroy();
    }

    /**
     * Runs on the worker thread in arrival order, after onStartCommand has queued the intent.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        // A cancel request was acted on in onStartCommand; its queued copy is no download.
        if ("com.bririvia.rajamziane.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            return;
        }
        fromUri = intent.getStringExtra("com.bririvia.rajamziane.extra.FROM_URI");
        // A missing timestamp becomes 0, and 0 matches any cancel request in the time check of
        // onStartCommand.
        timestamp = intent.getLongExtra("com.bririvia.rajamziane.extra.TIMESTAMP", 0);
        String toPath = intent.getStringExtra("com.bririvia.rajamziane.extra.TO_PATH");
        String acceptableContentType = intent.getStringExtra("com.bririvia.rajamziane.extra.ACCEPT_HEADER");
        ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra("com.bririvia.rajamziane.extra.UNACCEPTABLE_MIME_TYPES");
        boolean overwrite = intent.getBooleanExtra("com.bririvia.rajamziane.extra.OVERWRITE", true);

        if (fromUri == null || toPath == null) {
            // bad intent
            sendError(fromUri, getString(R.string.error_invalid_parameters), intent);
        } else {
            // When the name cannot be guessed, downloadFile throws an IllegalArgumentException,
            // which is not caught here.
            File downloadedFile = downloadFile(fromUri, toPath, acceptableContentType, unacceptableMimeTypes, overwrite, intent);
            // A cancel overrides the result, so a file returned after a cancel still produces
            // CANCELLED and not DOWNLOADED.
            if (cancelled) {
                sendCancelled(fromUri, intent);
            } else {

                // downloaded completed
                if (downloadedFile != null) {
                    String downloadPath = downloadedFile.getAbsolutePath();

                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction("com.bririvia.rajamziane.FileDownloader.broadcast.DOWNLOADED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    if (intent != null) {
                        broadcastIntent.putExtras(intent.getExtras());
                    }

                    // These are put after the copied extras so they replace the caller's values;
                    // TO_PATH becomes the absolute path of the final file, not the directory that
                    // was requested.
                    broadcastIntent.putExtra("com.bririvia.rajamziane.extra.FROM_URI", fromUri);
                    broadcastIntent.putExtra("com.bririvia.rajamziane.extra.TO_PATH", downloadPath);

                    broadcastManager.sendBroadcast(broadcastIntent);
                }
            }
        }
    }

    /**
     * Runs on the main thread even while onHandleIntent is busy, which lets a cancel reach a
     * running download.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (action != null && action.equals("com.bririvia.rajamziane.FileDownloader.action.CANCEL")) {
                String paramFromUri = intent.getStringExtra("com.bririvia.rajamziane.extra.FROM_URI");
                boolean validTimestamp;
                long checkTimestamp = intent.getLongExtra("com.bririvia.rajamziane.extra.TIMESTAMP", 0);
                // Example: the current download has timestamp 1000; a cancel with 900 is stale and
                // ignored, while 1000, 1200, or a 0 on either side passes.
                if (checkTimestamp == 0 || timestamp == 0 || checkTimestamp >= timestamp) {
                    validTimestamp = true;
                } else {
                    validTimestamp = false;
                }
                // if the FROM_URI param was given, cancel only if it matches
                if (paramFromUri == null || (paramFromUri.length() > 0 && paramFromUri.equals(fromUri) && validTimestamp)) {
                    // cancel the download
                    cancelled = true;
                    if (progressListener != null) {
                        progressListener.cancelled = true;
                    }
                    // Reports the URI of the current download from the field, not the one in the
                    // request.
                    sendCancelled(fromUri, intent);
                    // Stops the whole service, not just this request.
                    stopSelf();
                }
            }
        }
        // Cancel intents are queued too; onHandleIntent skips them.
        return super.onStartCommand(intent, flags, startId);  // call onHandleIntent() with the given Intent
    }

    /**
     * Returns the target file after a successful download, or when overwrite is off and the file
     * exists; returns null after an IOException, once ERROR has been broadcast.
     */
    private File downloadFile(String fromUri, String toPath, String acceptableContentType, Collection<String> unacceptableMimeTypes, boolean overwrite, Intent intent) {

        if (fromUri == null || toPath == null) {
            return null;
        }

        File destFile = new File(toPath);
        if (destFile.isDirectory()) {
            String filename = URLUtil.guessFileName(fromUri, null, null);
            if (filename == null) {
                throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
            }
            destFile = new File(destFile, filename);
        }

        // if we're not supposed to overwrite the file, return the path
        if (!overwrite && destFile.exists()) {
            return destFile;
        }

        // hold a WifiLock while downloading
        WifiManager wifiMgr = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        // WIFI_MODE_FULL keeps the Wi-Fi radio active, and the lock is held only while this one
        // download runs.
        WifiManager.WifiLock wifiLock = wifiMgr.createWifiLock(WifiManager.WIFI_MODE_FULL, "Andromo-FileDownloader");

        try {
            if (wifiLock != null) {
                // Without reference counting, the single release in finally frees the lock however
                // many times it was acquired.
                wifiLock.setReferenceCounted(false);
                try {
                    wifiLock.acquire();
                } catch (UnsupportedOperationException e) {
                    e.printStackTrace();
                }
            }
            String downloadPath = destFile.getAbsolutePath();

            // notify different listeners that we have started a file download and where the file will be stored
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction("com.bririvia.rajamziane.FileDownloader.broadcast.DOWNLOADING");
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            if (intent != null) {
                broadcastIntent.putExtras(intent.getExtras());
            }

            broadcastIntent.putExtra("com.bririvia.rajamziane.extra.FROM_URI", fromUri);
            broadcastIntent.putExtra("com.bririvia.rajamziane.extra.TO_PATH", downloadPath);

            broadcastManager.sendBroadcast(broadcastIntent);

            // Each listener gets its own copy of the request, so its PROGRESS extras match this
            // download; the new listener also takes over the cancel flag.
            progressListener = new ProgressListener(fromUri, new Intent(intent));

            DownloadHelper.download(fromUri, destFile, acceptableContentType, unacceptableMimeTypes, progressListener);
            return destFile;

        } catch (IOException e) {
            e.printStackTrace();
            sendError(fromUri, e.getMessage(), intent);
        } finally {
            // The isHeld check skips the release when acquire failed.
            if (wifiLock != null && wifiLock.isHeld()) {
                wifiLock.release();
            }
        }

        return null;
    }

    /**
     * The message may be null when the IOException carried none.
     */
    private void sendError(String fromUri, String errorMessage, Intent intent) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.bririvia.rajamziane.FileDownloader.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null) {
            broadcastIntent.putExtras(intent.getExtras());
        }

        broadcastIntent.putExtra("com.bririvia.rajamziane.extra.FROM_URI", fromUri);
        broadcastIntent.putExtra("com.bririvia.rajamziane.extra.ERROR_MESSAGE", errorMessage);

        broadcastManager.sendBroadcast(broadcastIntent);
    }

    private void sendCancelled(String fromUri, Intent intent) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.bririvia.rajamziane.FileDownloader.broadcast.CANCELLED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The extras are copied only when they are present.
        if (intent != null && intent.getExtras() != null) {
            broadcastIntent.putExtras(intent.getExtras());
        }

        broadcastIntent.putExtra("com.bririvia.rajamziane.extra.FROM_URI", fromUri);

        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Supplies the buffer size to DownloadHelper and turns its byte counts into PROGRESS
     * broadcasts; its return value tells DownloadHelper whether to stop.
     */
    final class ProgressListener implements DownloadHelper.ProgressCallback {
        private String fromUri;
        /**
         * Stays 0 until setTotalBytes is called, and 0 is then what TOTAL_BYTES reports.
         */
        private long totalBytes;
        private Intent sourceIntent;
        volatile boolean cancelled;

        ProgressListener(String fromUri, Intent sourceIntent) {
            this.fromUri = fromUri;
            this.sourceIntent = sourceIntent;
        }

        @Override
        public void setTotalBytes(long totalBytes) {
            this.totalBytes = totalBytes;
        }

        /**
         * Example: a total of 104,857,600 bytes gives 5,242,880; a total of 10,485,760 gives
         * 524,288, which the 2,097,152 minimum replaces; an unknown total of 0 gives the minimum.
         */
        @Override
        public int getBufferSize() {
            // make sure the buffer is at least 2Mb;
            // otherwise use 5% of the total
            return Math.max((int) (totalBytes * 0.05), 2097152);
        }

        @Override
        public boolean onProgress(long downloadedBytes) {
            // After a cancel, no more PROGRESS broadcasts go out, and true is returned on each
            // later call.
            if (!cancelled) {
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction("com.bririvia.rajamziane.FileDownloader.broadcast.PROGRESS");
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                if (sourceIntent != null) {
                    broadcastIntent.putExtras(sourceIntent.getExtras());
                }

                broadcastIntent.putExtra("com.bririvia.rajamziane.extra.FROM_URI", fromUri);
                broadcastIntent.putExtra("com.bririvia.rajamziane.extra.PROGRESS_BYTES", downloadedBytes);
                broadcastIntent.putExtra("com.bririvia.rajamziane.extra.TOTAL_BYTES", totalBytes);
                broadcastManager.sendBroadcast(broadcastIntent);
            }
            return cancelled;
        }
    }
}
