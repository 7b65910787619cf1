/*
 * Callbacks for the stages of one download: preparing, added to the queue, started, progress, and
 * then complete, failed or cancelled; onCancel receives only the item's id, not the item.
 */
package com.galdatro.network.downloadmanager;

/**
 * Receives DownloadService's progress, always on the main thread.
 */
public interface DownloadListener {
    void onPreparing(DownloadItem downloadItem);

    void onStart(DownloadItem downloadItem);

    void updateProgress(DownloadItem downloadItem, int progress);

    void onComplete(DownloadItem downloadItem);

    void onAddToQueue(DownloadItem downloadItem);

    void onCancel(int downloadItemId);

    void onFail(DownloadItem downloadItem, String message);
}
