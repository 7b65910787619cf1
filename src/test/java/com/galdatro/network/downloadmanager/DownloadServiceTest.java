package com.galdatro.network.downloadmanager;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.galdatro.R;
import com.galdatro.TestServer;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DownloadServiceTest {
    private final List<String> events = new ArrayList<>();
    private Application app;
    private DownloadService service;
    private File dir;

    @Before
    public void setUp() {
        TestServer.reset();
        app = RuntimeEnvironment.getApplication();
        dir = new File(app.getCacheDir(), "downloads");
        dir.mkdirs();
        service = Robolectric.buildService(DownloadService.class).create().get();
        DownloadService.LocalBinder binder = (DownloadService.LocalBinder) service.onBind(new Intent());
        binder.getService().setDownloadListener(new DownloadListener() {
            public void onPreparing(DownloadItem item) {
                events.add("preparing:" + item.getId());
            }

            public void onStart(DownloadItem item) {
                events.add("start:" + item.getId());
            }

            public void updateProgress(DownloadItem item, int progress) {
                events.add("progress:" + item.getId() + ":" + progress);
            }

            public void onComplete(DownloadItem item) {
                events.add("complete:" + item.getId());
            }

            public void onAddToQueue(DownloadItem item) {
                events.add("queue:" + item.getId());
            }

            public void onCancel(int id) {
                events.add("cancel:" + id);
            }

            public void onFail(DownloadItem item, String message) {
                events.add("fail:" + item.getId() + ":" + message);
            }
        });
    }

    private static byte[] bytes(int size) {
        byte[] bytes = new byte[size];
        new Random(size).nextBytes(bytes);
        return bytes;
    }

    /** Asks for a download as an app does, then hands the started intents to the service as Android does. */
    private void download(int id, String url, String targetFileName) throws Exception {
        ask(id, url, targetFileName);
        deliver();
    }

    private void ask(int id, String url, String targetFileName) throws Exception {
        String json = new JSONObject().put("id", id).put("url", url).put("targetFileName", targetFileName)
                .put("targetDirPath", dir.getPath()).put("hasNotification", true).put("title", "File " + id).toString();
        DownloadService.download(app, new DownloadItem(json));
    }

    private void deliver() {
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            service.onStartCommand(intent, 0, 1);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void await(String event) throws InterruptedException {
        TestServer.idleUntil(() -> events.contains(event));
        assertTrue(event + " in " + events, events.contains(event));
    }

    private View notification(int id) {
        Notification notification = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(id);
        return notification == null ? null : notification.contentView.apply(app, null);
    }

    private String progressText(int id) {
        View view = notification(id);
        return view == null ? "" : ((TextView) view.findViewById(R.id.txtProgress)).getText().toString();
    }

    @Test
    public void itemsDownloadInTurnWithNotificationsAndAQueuedOneCanBeCancelled() throws Exception {
        byte[] first = bytes(256 * 1024);
        byte[] second = bytes(10000);
        byte[] third = bytes(5000);
        download(1, TestServer.serve("/files/1", first, "attachment; filename=\"first.bin\"", 20), "");
        await("start:1");
        download(2, TestServer.serve("/files/second.bin", second, null, 0), "");
        String thirdUrl = TestServer.serve("/files/3", third, null, 0);
        download(3, thirdUrl, "third.bin");
        download(4, thirdUrl, "fourth.bin");
        DownloadService.cancel(app, 4);
        deliver();
        assertEquals("[queue:2, queue:3, queue:4, cancel:4]", events.subList(events.indexOf("queue:2"), events.indexOf("cancel:4") + 1).toString());

        TestServer.idleUntil(() -> progressText(1).endsWith("%)"));
        assertEquals("File 1", ((TextView) notification(1).findViewById(R.id.txtTitle)).getText().toString());
        assertTrue(progressText(1), progressText(1).matches("[0-9.]+ k?B of 262.1 kB \\(\\d+%\\)"));

        await("complete:3");
        assertTrue(events.indexOf("complete:1") < events.indexOf("complete:2"));
        assertTrue(events.indexOf("complete:2") < events.indexOf("complete:3"));
        assertArrayEquals(first, Files.readAllBytes(new File(dir, "first.bin").toPath()));
        assertArrayEquals(second, Files.readAllBytes(new File(dir, "second.bin").toPath()));
        assertArrayEquals(third, Files.readAllBytes(new File(dir, "third.bin").toPath()));
        assertFalse(new File(dir, "fourth.bin").exists());
        assertEquals(app.getString(R.string.download_complete_notification), progressText(1));
    }

    @Test
    public void theCancelButtonStopsItsOwnItemAndFailuresMoveOnToTheNext() throws Exception {
        String small = TestServer.serve("/files/small", bytes(3000), null, 0);
        download(1, small, "one.bin");
        await("complete:1");

        download(2, TestServer.serve("/files/slow", bytes(256 * 1024), null, 20), "two.bin");
        await("start:2");
        download(3, "not an address", "");
        download(4, TestServer.serve("/files/evil", bytes(3000), "attachment; filename=\"../x\"", 0), "");
        download(5, small, "five.bin");
        TestServer.idleUntil(() -> notification(2) != null);
        notification(2).findViewById(R.id.btnCancel).performClick();
        deliver();

        await("complete:5");
        assertTrue(events.contains("cancel:2"));
        assertFalse(new File(dir, "two.bin").exists());
        assertTrue(events.contains("fail:3:" + app.getString(R.string.invalid_url)));
        assertTrue(events.contains("fail:4:" + app.getString(R.string.download_failed)));
        assertFalse(new File(dir.getParentFile(), "x").exists());
    }

    @Test
    public void aRequestAtOnceIsQueuedAndAnEmptyOrUnsizedReplyStillEndsTheQueue() throws Exception {
        byte[] unsized = bytes(20000);
        ask(1, TestServer.serve("/files/empty", new byte[0], null, 0), "empty.bin");
        ask(2, TestServer.serveChunked("/files/unsized", unsized), "unsized.bin");
        deliver();

        await("complete:2");
        assertTrue(events.toString(), events.contains("queue:2"));
        assertTrue(events.contains("fail:1:" + app.getString(R.string.host_exception)));
        assertArrayEquals(unsized, Files.readAllBytes(new File(dir, "unsized.bin").toPath()));
        assertFalse(events.toString(), events.toString().contains(":-"));
        assertFalse(service.downloadInProgress());
    }
}
