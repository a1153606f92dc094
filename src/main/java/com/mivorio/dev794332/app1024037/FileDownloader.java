/*
 * Downloads files in the background on request, reports each stage through local broadcasts and
 * accepts cancel requests. Start intents carry a source URI, a target path and options.
 * onHandleIntent runs them one at a time on the worker thread, and downloadFile does the transfer
 * through HttpDownloader. Cancel intents are matched in onStartCommand on the main thread against
 * the currentUri and currentTimestamp of the running download, and they stop it through the shared
 * cancelled flag. A ProgressReporter then turns progress callbacks into PROGRESS broadcasts until
 * that flag is set.
 */
package com.mivorio.dev794332.app1024037;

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

/**
 * A service which downloads files.
 */
public class FileDownloader extends IntentService {
    /**
     * Set in onCreate, which runs before any intent is handled, so every broadcast method can use
     * it.
     */
    LocalBroadcastManager broadcastManager;
    /**
     * Written on the main thread by a cancel or by onDestroy and read on the worker thread after
     * the download, hence volatile.
     */
    private volatile boolean cancelled;
    /**
     * Written by the worker for each download and read on the main thread to tell whether a cancel
     * request is stale.
     */
    private volatile long currentTimestamp;
    private volatile String currentUri;
    /**
     * Held so that a cancel can also silence progress reports of the download in flight.
     */
    ProgressReporter progressListener;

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
        // The flag is set before super.onDestroy, so a download still running sees it when it
        // returns.
        cancelled = true;
        if (progressListener != null) {
            progressListener.cancelled = cancelled; //Stop reporting progress
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (action != null && action.equals("com.mivorio.dev794332.app1024037.FileDownloader.action.CANCEL")) {
                String cancelUri = intent.getStringExtra("com.mivorio.dev794332.app1024037.extra.FROM_URI");
                long cancelTimestamp = intent.getLongExtra("com.mivorio.dev794332.app1024037.extra.TIMESTAMP", 0);
                // A zero on either side means no timestamp was sent, so the request counts as
                // current. Otherwise, with a download started at 1000, a cancel stamped 900 is
                // stale and ignored, while one stamped 1000 or later applies.
                boolean timestampIsCurrent = (cancelTimestamp == 0 || currentTimestamp == 0 || cancelTimestamp >= currentTimestamp);
                // A cancel without a URI stops whatever is running. A cancel with a URI must match
                // the current download and be current, and an empty URI never matches.
                if ((cancelUri == null) || ((cancelUri.length() > 0) && cancelUri.equals(currentUri) && timestampIsCurrent)) {
                    cancelled = true;
                    if (progressListener != null) {
                        progressListener.cancelled = cancelled; //Stop reporting progress
                    }
                    broadcastCancelled(currentUri, intent);
                    stopSelf();
                }
            }
        }

        // The cancel intent is still passed on and queued, which is why onHandleIntent skips that
        // action.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A cancel request was handled in onStartCommand; it carries no download.
        if ("com.mivorio.dev794332.app1024037.FileDownloader.action.CANCEL".equals(intent.getAction()))
            return;
        currentUri = intent.getStringExtra("com.mivorio.dev794332.app1024037.extra.FROM_URI");
        currentTimestamp = intent.getLongExtra("com.mivorio.dev794332.app1024037.extra.TIMESTAMP", 0);
        String toPath = intent.getStringExtra("com.mivorio.dev794332.app1024037.extra.TO_PATH");
        String acceptHeader = intent.getStringExtra("com.mivorio.dev794332.app1024037.extra.ACCEPT_HEADER");
        ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra("com.mivorio.dev794332.app1024037.extra.UNACCEPTABLE_MIME_TYPES");
        // Overwrite defaults to true when the caller leaves it out.
        boolean overwrite = intent.getBooleanExtra("com.mivorio.dev794332.app1024037.extra.OVERWRITE", true);

        if (currentUri != null && toPath != null) {
            File result = downloadFile(currentUri, toPath, acceptHeader, unacceptableMimeTypes, overwrite, intent);
            //NOTE: Return if cancelled, in case result might be wrong
            if (cancelled) {
                // A cancelled download sends CANCELLED and never DOWNLOADED, even if a file came
                // back.
                broadcastCancelled(currentUri, intent);
                return;
            }
            // A null result means downloadFile already broadcast the error, so nothing more is
            // sent.
            if (result != null) {
                broadcastDownloaded(currentUri, result.getAbsolutePath(), intent);
            }
        } else {
            // Missing URI or path gives an ERROR broadcast, and currentUri may itself be null
            // here.
            broadcastError(currentUri, getString(R.string.error_invalid_parameters), intent);
        }
    }


    /**
     * Gets the target file, then either returns an existing one untouched when overwrite is off or
     * downloads into it under a Wi-Fi lock. An IOException is reported as ERROR and gives null. A
     * directory path whose file name cannot be guessed throws IllegalArgumentException to the
     * caller.
     */
    private File downloadFile(String fromUri, String toPath, String acceptHeader, Collection<String> unacceptableMimeTypes, boolean overwrite, Intent originalIntent) {
        File result = null;

        if (fromUri != null && toPath != null) {
            File localFile = new File(toPath);
            // With a directory as target, the file name is taken from the URI, so a path of
            // /downloads and a URI ending in a.zip gives /downloads/a.zip.
            if (localFile.isDirectory()) {
                //Try to get full name
                String filename = URLUtil.guessFileName(fromUri, null, null);
                if (filename == null) {
                    throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
                }
                //Combine the path and the file
                localFile = new File(localFile, filename);
            }
            // This early return sends no DOWNLOADING broadcast, but onHandleIntent still reports
            // DOWNLOADED with this path.
            if (!overwrite && localFile.exists()) {
                //File already exists, no need for further processing
                return localFile;
            }

            //Keep the Wi-Fi connection awake while downloading
            WifiManager.WifiLock wifiLock = ((WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE))
                    .createWifiLock(WifiManager.WIFI_MODE_FULL, "Appbuilder-FileDownloader");
            try {
                if (wifiLock != null) {
                    // Without reference counting, a single release frees the lock whatever number
                    // of acquires were made.
                    wifiLock.setReferenceCounted(false);
                    try {
                        // If acquiring is refused, the download goes on without the lock.
                        wifiLock.acquire();
                    } catch (UnsupportedOperationException e) {
                        e.printStackTrace();
                    }
                }
                String localPath = localFile.getAbsolutePath();
                broadcastDownloading(fromUri, localPath, originalIntent);
                // Each download gets a new reporter, so the cancelled field of one from an earlier
                // download does not carry over.
                progressListener = new ProgressReporter(fromUri, new Intent(originalIntent));
                HttpDownloader.download(fromUri, localFile, acceptHeader, unacceptableMimeTypes, progressListener);
                result = localFile;
            } catch (IOException e) {
                e.printStackTrace();
                broadcastError(fromUri, e.getMessage(), originalIntent);
            } finally {
                // Releasing only when held lets the finally block run safely when acquire failed
                // or never happened.
                if (wifiLock != null && wifiLock.isHeld()) {
                    wifiLock.release();
                }
            }
        }

        return result;
    }

    private void broadcastDownloading(String fromUri, String toPath, Intent originalIntent) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev794332.app1024037.FileDownloader.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null) {
            // The caller's extras are copied first, so the URI and path put in below replace any
            // values the caller sent under the same keys.
            intent.putExtras(originalIntent.getExtras());
        }
        intent.putExtra("com.mivorio.dev794332.app1024037.extra.FROM_URI", fromUri);
        intent.putExtra("com.mivorio.dev794332.app1024037.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastDownloaded(String fromUri, String toPath, Intent originalIntent) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev794332.app1024037.FileDownloader.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null) {
            intent.putExtras(originalIntent.getExtras());
        }
        intent.putExtra("com.mivorio.dev794332.app1024037.extra.FROM_URI", fromUri);
        intent.putExtra("com.mivorio.dev794332.app1024037.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastError(String fromUri, String errorMessage, Intent originalIntent) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev794332.app1024037.FileDownloader.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null && originalIntent.getExtras() != null) {
            intent.putExtras(originalIntent.getExtras());
        }
        intent.putExtra("com.mivorio.dev794332.app1024037.extra.FROM_URI", fromUri);
        intent.putExtra("com.mivorio.dev794332.app1024037.extra.ERROR_MESSAGE", errorMessage);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastCancelled(String fromUri, Intent originalIntent) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev794332.app1024037.FileDownloader.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null && originalIntent.getExtras() != null) {
            intent.putExtras(originalIntent.getExtras());
        }
        intent.putExtra("com.mivorio.dev794332.app1024037.extra.FROM_URI", fromUri);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * The callback that HttpDownloader is given. It asks for a chunk size, is told the total size
     * and reports bytes done, and it sends a PROGRESS broadcast for each report until cancelled.
     */
    final class ProgressReporter implements HttpDownloader.ProgressCallback {
        volatile boolean cancelled;
        private String fromUri;
        private long totalBytes;
        private Intent originalIntent;

        ProgressReporter(String fromUri, Intent originalIntent) {
            this.fromUri = fromUri;
            this.originalIntent = originalIntent;
        }

        @Override
        public final int getChunkSize() {
            // Reports come at least every 2097152 bytes, or every 5% of the total when that is
            // larger. A 100,000,000-byte file gives 5,000,000, while a 10,000,000-byte file gives
            // 500,000, so 2097152 is used.
            return Math.max((int) (totalBytes * 0.05), 2097152);
        }

        @Override
        public final void setTotalBytes(long totalBytes) {
            this.totalBytes = totalBytes;
        }

        @Override
        public final boolean reportProgress(long downloadedBytes) {
            // Once the service sets cancelled, no further PROGRESS broadcasts go out.
            if (!cancelled) {
                Intent intent = new Intent();
                intent.setAction("com.mivorio.dev794332.app1024037.FileDownloader.broadcast.PROGRESS");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                if (originalIntent != null) {
                    intent.putExtras(originalIntent.getExtras());
                }
                intent.putExtra("com.mivorio.dev794332.app1024037.extra.FROM_URI", fromUri);
                intent.putExtra("com.mivorio.dev794332.app1024037.extra.PROGRESS_BYTES", downloadedBytes);
                intent.putExtra("com.mivorio.dev794332.app1024037.extra.TOTAL_BYTES", totalBytes);
                broadcastManager.sendBroadcast(intent);
            }

            // The return value hands the cancel state back to the downloader on every report.
            return cancelled;
        }
    }
}
