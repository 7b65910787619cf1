/*
 * Runs file downloads one at a time inside an Android service: the static download and cancel
 * helpers send intents that onStartCommand turns into startNewDownload or cancelDownload. A
 * single-thread executor streams each body to a temporary file and renames it to the target on
 * success, posting listener callbacks through a Handler on the thread that created the service.
 * Requests that arrive while downloadItemId is non-zero wait in a static queue; after success,
 * cancellation or failure, downloadNext runs on the handler, resets the id and starts the queue
 * head. A bound client reaches the service through LocalBinder to set the listener and read the
 * queue and current item.
 */
package com.galdatro.network.downloadmanager;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaScannerConnection;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.text.TextUtils;
import android.view.View;
import android.widget.RemoteViews;

import com.galdatro.R;
import com.galdatro.infrastructure.StringHelper;
import com.galdatro.network.ImageLoaderHelper;
import com.galdatro.utils.LogHelper;
import com.nostra13.universalimageloader.core.assist.FailReason;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeoutException;

public class DownloadService extends Service {

    private static final String ACTION_CANCEL = "ACTION_CANCEL";
    private static final String ACTION_NEW_DOWNLOAD = "ACTION_New_DOWNLOAD";

    public static final String EXT_DOWNLOAD_ITEM_ID = "EXT_DOWNLOAD_ITEM_ID";

    /**
     * Intent extras: EXTRA_ID carries the int id to cancel, DOWNLOAD_ITEM the string form of a
     * DownloadItem that the DownloadItem(String) constructor parses back.
     */
    private static final String EXTRA_ID = "EXTRA_ID";
    private static final String DOWNLOAD_ITEM = "DOWNLOAD_ITEM";


    /**
     * One thread, so at most one download body is streamed at a time; later items wait in
     * downloadItems, not in the executor.
     */
    private ExecutorService executor = Executors.newFixedThreadPool(1);
    /**
     * Static, so the queue is shared by every instance of the service in the process; it is read
     * and changed on the handler's thread.
     */
    private final static Queue<DownloadItem> downloadItems = new LinkedList<>();
    /**
     * Created with the service object, so posted tasks run on the thread that constructed the
     * service.
     */
    private Handler handler = new Handler();
    /**
     * Set by cancelDownload for the active item and read by the worker after each read; reset to
     * false on the handler once the cancellation is reported.
     */
    private boolean flagCancel = false;
    /**
     * 0 means idle, and startNewDownload queues instead of starting whenever this is non-zero. It
     * is assigned when the worker task is submitted, so a request that arrives before the worker
     * runs is queued.
     */
    private Integer downloadItemId = 0;
    /**
     * The item the worker is on; it keeps pointing at the last item after that download ends,
     * until the next one starts.
     */
    private DownloadItem downloadItem;
    private DownloadListener downloadListener;
    private final IBinder myBinder = new LocalBinder();
    /**
     * Assigned only in makeNotification, so updates and cancellations before the first
     * notification is posted do nothing.
     */
    public NotificationManager notificationManager;
    /**
     * Shared by the downloading and the finished notification; building the finished one replaces
     * it.
     */
    public Notification notification;
    /**
     * Starts at 0 so the first progress update always passes the 250 ms throttle.
     */
    private long lastUpdateTime = 0;


    public Queue<DownloadItem> getDownloadItems() {
        // Returns the live queue rather than a copy, so anything a caller changes affects the
        // service.
        return downloadItems;
    }

    public DownloadItem getCurrentDownloadItem() {
        return downloadItem;
    }
    public Integer getDownloadItemId() {
        return downloadItemId;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return myBinder;
    }

    public class LocalBinder extends Binder {
        public DownloadService getService() {
            return DownloadService.this;
        }
    }

    public boolean isInQueue(long id) {
        // Walks a copy of the queue; only waiting items are checked, not the one being downloaded.
        List<DownloadItem>  downloadItemList = new ArrayList<>(downloadItems);
        for (int i = 0; i < downloadItemList.size(); i++) {
            if (downloadItemList.get(i).getId() ==  id) {
                return true;
            }
        }
        return false;
    }

    public boolean downloadInProgress() {
        // False once a cancel is requested, even though the worker keeps running until its next
        // read.
        return ((downloadItemId != 0) && !flagCancel);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent, which the system passes when it restarts the service, or one with no
        // action is ignored.
        if (intent != null && !TextUtils.isEmpty(intent.getAction())) {
            String action = intent.getAction();
            LogHelper.d("action=" + action);
            try {
                switch (action) {
                    case ACTION_NEW_DOWNLOAD:
                        try {
                            // A string that fails to parse is logged and the request dropped.
                            DownloadItem downloadItem = new DownloadItem(intent.getStringExtra(DOWNLOAD_ITEM));
                            startNewDownload(downloadItem);
                        } catch (Exception ex) {
                            LogHelper.e("ACTION_New_DOWNLOAD", ex.getMessage());
                        }
                        break;
                    case ACTION_CANCEL: {
                        try {
                            int downloadItemId = intent.getIntExtra(EXTRA_ID, 0);
                            cancelDownload(downloadItemId);
                        } catch (Exception ex) {
                            LogHelper.e("ACTION_CANCEL", ex.getMessage());
                        }
                    }
                    break;
                    default:
                        break;
                }
            } catch (Exception ex) {
                LogHelper.e("onStartCommand", ex.toString());
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    private void cancelDownload(int downloadItemId) {
        // The Integer field is unboxed, so the ids are compared by value. A waiting item is
        // removed and reported at once; the active item only gets the flag, and the worker reports
        // it after it stops. An id that matches nothing changes nothing.
        if (this.downloadItemId != downloadItemId) {
            Iterator<DownloadItem> iterator = downloadItems.iterator();
            while (iterator.hasNext()) {
                if (iterator.next().getId() == downloadItemId) {
                    iterator.remove();
                    cancelNotification(downloadItemId);
                    if (downloadListener != null) {
                        downloadListener.onCancel(downloadItemId);
                    }

                    break;
                }
            }
        } else {
            flagCancel = true;
        }
    }


    public static void download(Context ctx, final DownloadItem downloadItem) {
        Intent intent = new Intent(ctx, DownloadService.class);
        // The item travels as its toString form and is rebuilt in onStartCommand.
        intent.putExtra(DOWNLOAD_ITEM, downloadItem.toString());
        intent.setAction(ACTION_NEW_DOWNLOAD);
        ctx.startService(intent);
    }

    public static void cancel(Context ctx, final int downloadItemId) {
        Intent intent = new Intent(ctx, DownloadService.class);
        intent.putExtra(EXTRA_ID, downloadItemId);
        intent.setAction(ACTION_CANCEL);
        ctx.startService(intent);
    }

    private void startNewDownload(final DownloadItem item) {
        // Runs on the handler's thread, from onStartCommand or downloadNext.
        if (downloadItemId == 0) {
            downloadItemId = item.getId();
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    // Also publishes the item to downloadItem, which the notification and callback
                    // code read.
                    downloadItemId = item.getId();
                    downloadItem = item;
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (downloadListener != null) {
                                downloadListener.onPreparing(item);
                            }
                        }
                    });
                    try {
                        URL myFileUrl = new URL(downloadItem.getUrl());
                        HttpURLConnection conn = (HttpURLConnection) myFileUrl.openConnection();
                        // Set before the header lookup below, which connects.
                        long downloadedSize = 0;
                        // downloadedSize is always 0 here, so the range asks for the whole file
                        // from byte 0.
                        conn.setRequestProperty("Range", "bytes=" + downloadedSize + "-"); //از چه جایی شروع کنه
                        conn.setDoInput(true);
                        conn.setDoOutput(false);
                        String fileName = downloadItem.getTargetFileName();
                        boolean remoteFileName = false;
                        // With no name given, the name comes from Content-Disposition, or from the
                        // URL when that header is absent. The check index > 0 needs text before
                        // filename=, and a header without filename= leaves fileName as the item
                        // gave it.
                        if (TextUtils.isEmpty(fileName)) {
                            remoteFileName = true;
                            String disposition = conn.getHeaderField("Content-Disposition");
                            if (disposition != null) {
                                int index = disposition.indexOf("filename=");
                                if (index > 0) {
                                    // Takes what follows filename= up to the next parameter,
                                    // without quotes. Example: attachment; filename="a.zip" and
                                    // attachment; filename=a.zip; size=5 both give a.zip.
                                    fileName = disposition.substring(index + 9).split(";")[0].replace("\"", "").trim();
                                }
                            } else {
                                String url = downloadItem.getUrl();
                                fileName = url.substring(url.lastIndexOf("/") + 1, url.length());
                            }
                        }

                        LogHelper.d("fn=" + fileName);
                        final String targetPath = downloadItem.getTargetDirPath() + "/" + fileName;
                        final File targetFile = new File(targetPath);
                        // Only names chosen by the server are checked: their canonical path must
                        // lie under the target directory, so a name like ../x throws and goes to
                        // handleException.
                        if (remoteFileName && !isInsideDir(new File(downloadItem.getTargetDirPath() + "/"), targetFile)) {
                            throw new IOException("Invalid file name: " + fileName);
                        }
                        // Deleted before anything is downloaded, so a failed or cancelled run also
                        // leaves no old file at the target.
                        if (targetFile.exists()) {
                            targetFile.delete();
                        }
                        // The notification is posted from a thumbnail-load callback, so it can
                        // appear after progress has begun.
                        createDownloadingNotification();

                        // The body goes to the target path with temp appended and is renamed only
                        // on success, so the target never holds a partial file.
                        final String targetTempPath = targetPath + "temp";
                        final File targetTempFile = new File(targetTempPath);
                        if (targetTempFile.exists()) {
                            targetTempFile.delete();
                        }

                        BufferedInputStream is = new BufferedInputStream(conn.getInputStream());

                        // getContentLength gives -1 when the length is missing or too large for an
                        // int, which makes downloadSize negative.
                        float downloadSize = downloadedSize + conn.getContentLength(); //Get size of download;
                        downloadItem.setDownloadSize((int) downloadSize);
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (downloadListener != null) {
                                    downloadListener.onStart(downloadItem);
                                }
                            }
                        });

                        // A zero length is treated as a host failure so handleException shows the
                        // host message; onStart has already been posted by then.
                        if (downloadSize == 0) {
                            is.close();
                            throw new UnknownHostException();
                        }

                        LogHelper.d("downloadSize=" + downloadSize);
                        LogHelper.d("fileLength=" + downloadedSize);

                        FileOutputStream fos = new FileOutputStream(targetTempPath);
                        BufferedOutputStream bufferedOutputStream = new BufferedOutputStream(fos, 1024);
                        byte[] data = new byte[1024];

                        int b;
                        int progress = -1;

                        // Ends when read returns -1 at end of stream or once flagCancel is set; a
                        // cancel is seen only between reads.
                        while ((b = is.read(data, 0, 1024)) >= 0 && !flagCancel) {
                            bufferedOutputStream.write(data, 0, b);

                            downloadedSize += b;

                            // Float division. Example: 524288 bytes read of 2097152 gives 0.25,
                            // which becomes 25.
                            // An unknown length (-1) gives no percentage, so no progress is reported.
                            final int currentProgress = (int) ((downloadedSize / downloadSize) * 100);
                            if (downloadSize > 0 && progress != currentProgress) {
                                // progress follows the newest percentage even when the throttle
                                // skips the post, so a skipped value is not sent later.
                                progress = currentProgress;
                                //throttle progress updates to at most one per 250 ms
                                if (System.currentTimeMillis() - lastUpdateTime > 250) {
                                    lastUpdateTime = System.currentTimeMillis();
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            if (downloadListener != null) {
                                                downloadListener.updateProgress(downloadItem, currentProgress);
                                            }
                                        }
                                    });
                                    // Runs on the worker thread, not through the handler.
                                    updateNotification(progress);
                                }
                            }
                        }

                        // Closing the buffered stream flushes its last partial buffer into the
                        // temp file before the rename.
                        bufferedOutputStream.close();

                        fos.close();
                        is.close();

                        if (!flagCancel) {
                            // The rename happens before onComplete is posted, so the listener
                            // finds the file at the target path.
                            targetTempFile.renameTo(targetFile);

                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    if (downloadListener != null) {
                                        downloadListener.onComplete(downloadItem);
                                    }
                                    //Scan gallery
                                    try {
                                        // Lets media apps see the new file; a scan failure is
                                        // ignored.
                                        MediaScannerConnection.scanFile(getApplicationContext(), new String[]{targetPath}, null,
                                                null);
                                    } catch (Exception exc) {
                                    }
                                    cancelNotification(downloadItem.getId());
                                    createDownloadedNotification(downloadItem);
                                    // Moves to the next item only after the finished notification
                                    // is built, on the handler's thread.
                                    downloadNext();
                                }
                            });

                            targetTempFile.delete();

                        } else {
                            // The partial temp file stays on disk; a later download to the same
                            // path deletes it first.
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    if (downloadListener != null) {
                                        downloadListener.onCancel(downloadItem.getId());
                                    }
                                    // Cleared before downloadNext, so the next item's read loop
                                    // does not stop at once.
                                    flagCancel = false;
                                    cancelNotification(downloadItem.getId());
                                    downloadNext();
                                }
                            });
                        }
                    } catch (final Exception exception) {
                        handleException(exception);
                        // The queue is only touched on the handler's thread.
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                downloadNext();
                            }
                        });
                    }
                }
            });
        } else {
            LogHelper.d("addToQueue");
            // Appended at the tail, so waiting items run in arrival order.
            downloadItems.add(item);
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (downloadListener != null) {
                        downloadListener.onAddToQueue(item);

                    }
                }
            });
        }
    }

    private static boolean isInsideDir(File dir, File file) throws IOException {
        String base = dir.getCanonicalPath();
        // The trailing separator keeps a sibling from matching: for directory /data/dl,
        // /data/dl2/x does not start with /data/dl/, so it is rejected.
        if (!base.endsWith(File.separator)) {
            base += File.separator;
        }
        return file.getCanonicalPath().startsWith(base);
    }

    private void createDownloadingNotification() {
        // Does nothing for items that want no notification. A fresh helper with both caches off
        // loads the thumbnail with no view, so the library uses loadImage and the notification is
        // posted only from its callbacks, with the launcher icon if the fetch fails.
        if (!downloadItem.isHasNotification()) {
            return;
        }
        try {
            LogHelper.d("1_di=" + downloadItem.toString());
            notification = new Notification();
            notification.tickerText = downloadItem.getTitle();
            notification.icon = R.drawable.download_wheel_anim;
            notification.flags |= Notification.FLAG_ONGOING_EVENT;
            final RemoteViews contentView = new RemoteViews(getApplicationContext().getPackageName(), R.layout.download_notification_item);
            contentView.setTextViewText(R.id.txtTitle, downloadItem.getTitle());
            notification.contentView = contentView;


            new ImageLoaderHelper(getApplicationContext(), false, false).load(null, downloadItem.getUrlImage(), new ImageLoaderHelper.IListener() {
                @Override
                public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                    makeNotification(null, contentView, downloadItem.getDownloadingNotificationIntent());
                }

                @Override
                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                    makeNotification(loadedImage, contentView, downloadItem.getDownloadingNotificationIntent());
                }
            });


        } catch (Exception ex) {
            LogHelper.e("createDownloadingNotification", ex.getMessage());
        }
    }

    private void makeNotification(Bitmap loadedImage, RemoteViews contentView, Intent intent) {
        // Uses the downloadItem field's id both as the notification id and as the pending-intent
        // request code, so each item's cancel button carries its own id.
        if (!downloadItem.isHasNotification()) {
            return;
        }
        if (loadedImage != null) {
            contentView.setImageViewBitmap(R.id.imgNotification, loadedImage);
        } else {
            contentView.setImageViewResource(R.id.imgNotification, R.mipmap.ic_launcher);
        }
        Intent buttonIntent = new Intent(getApplicationContext(), DownloadService.class);
        buttonIntent.putExtra(EXTRA_ID, downloadItem.getId());
        buttonIntent.setAction(ACTION_CANCEL);
        PendingIntent cancelIntent = PendingIntent.getService(this, downloadItem.getId(), buttonIntent, 0);

        contentView.setOnClickPendingIntent(R.id.btnCancel, cancelIntent);

        if (intent != null) {
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            // FLAG_UPDATE_CURRENT replaces the extras of an earlier pending intent with the same
            // request code.
            notification.contentIntent = PendingIntent.getActivity(this, downloadItem.getId(), intent, PendingIntent.FLAG_UPDATE_CURRENT);
        }
        notificationManager = (NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.notify(downloadItem.getId(), notification);
    }

    private void createDownloadedNotification(DownloadItem downloadItem) {
        // Marked auto-cancel, with the progress bar and cancel button hidden and a completion text
        // shown; the thumbnail path matches the downloading notification.
        if (!downloadItem.isHasNotification()) {
            return;
        }
        try {
            LogHelper.d("createDownloadedNotification");

            notification = new Notification();
            notification.tickerText = downloadItem.getTitle();
            notification.icon = R.drawable.download_f9;
            notification.flags |= Notification.FLAG_AUTO_CANCEL;
            final RemoteViews contentView = new RemoteViews(getApplicationContext().getPackageName(), R.layout.download_notification_item);
            contentView.setTextViewText(R.id.txtTitle, downloadItem.getTitle());
            contentView.setViewVisibility(R.id.status_progress, View.INVISIBLE);
            contentView.setViewVisibility(R.id.btnCancel, View.INVISIBLE);
            contentView.setTextViewText(R.id.txtProgress, getString(R.string.download_complete_notification));
            notification.contentView = contentView;

            new ImageLoaderHelper(getApplicationContext(), false, false).load(null, downloadItem.getUrlImage(), new ImageLoaderHelper.IListener() {
                @Override
                public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                    makeNotification(null, contentView, downloadItem.getCompleteNotificationIntent());
                }

                @Override
                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                    makeNotification(loadedImage, contentView, downloadItem.getCompleteNotificationIntent());
                }
            });

        } catch (Exception ex) {
            LogHelper.e("createDownloadedNotification", ex.getMessage());
        }
    }


    private void updateNotification(int progress) {
        if (!downloadItem.isHasNotification()) {
            return;
        }
        LogHelper.d("progress=" + progress);
        notification.contentView.setProgressBar(R.id.status_progress, 100, progress, false);
        // Example: a size of 2,000,000 bytes at progress 25 gives 500,000, and both are shown as
        // readable byte counts next to the percentage.
        final int downloadedSize = (int) ((downloadItem.getDownloadSize() * progress) / 100.0);
        notification.contentView.setTextViewText(R.id.txtProgress, getString(R.string.downloadPrg,
                StringHelper.toReadableByteCount(downloadedSize, true),
                StringHelper.toReadableByteCount(downloadItem.getDownloadSize(), true),
                "" + progress));
        // Skips the post until makeNotification has set the manager.
        if (notificationManager != null) {
            notificationManager.notify(downloadItem.getId(), notification);
        }
    }

    private void cancelNotification(int downloadItemId) {
        LogHelper.d("cancelNotification_id=" + downloadItemId);
        if (notificationManager != null) {
            notificationManager.cancel(downloadItemId);
        }
    }

    private void downloadNext() {
        // Resets the id first so startNewDownload starts the head at once instead of queueing it
        // again; runs on the handler's thread.
        downloadItemId = 0;
        LogHelper.d("downloadNext_downloadItems.size()=" + downloadItems.size());
        if (downloadItems.size() > 0) {
            DownloadItem item = downloadItems.peek();
            downloadItems.remove();
            startNewDownload(item);
        }
    }

    private void handleException(Exception exception) {
        // A MalformedURLException, UnknownHostException or TimeoutException gets its own message;
        // any other exception gets the general download-failed one.
        String msg = getString(R.string.download_failed);

        if (exception instanceof MalformedURLException) {
            msg = getString(R.string.invalid_url);
        } else if (exception instanceof UnknownHostException) {
            msg = getString(R.string.host_exception);
        } else if (exception instanceof TimeoutException) {
            msg = getString(R.string.timeout_exception);
        }
        LogHelper.e("handleException", exception.toString());

        final String finalMsg = msg;
        // The worker may start the next item before this runs, so the item is taken now.
        final DownloadItem failedItem = downloadItem;
        cancelNotification(downloadItem.getId());
        // Frees the service for the next request; downloadNext sets 0 again when it runs.
        downloadItemId = 0;

        handler.post(new Runnable() {
            @Override
            public void run() {
                if (downloadListener != null) {
                    downloadListener.onFail(failedItem, finalMsg);
                }
            }
        });
    }

    public void setDownloadListener(DownloadListener downloadListener) {
        // Replaces any earlier listener, and null stops callbacks; every callback arrives through
        // the handler.
        this.downloadListener = downloadListener;
    }

}
