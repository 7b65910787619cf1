package com.galdatro.network;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;

import com.galdatro.TestServer;
import com.nostra13.universalimageloader.core.assist.FailReason;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ImageLoaderHelperTest {
    private Application app;
    private byte[] png;

    @Before
    public void setUp() {
        TestServer.reset();
        app = RuntimeEnvironment.getApplication();
        Bitmap bitmap = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.RED);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        png = out.toByteArray();
    }

    /** Each test serves its own address: the loader's caches outlive a test. */
    private String serve(String name) throws Exception {
        return TestServer.serve("/img/" + name + ".png", png, null, 0);
    }

    /** load() first clears the view to a drawable without a bitmap. */
    private static boolean shows(ImageView view) {
        return view.getDrawable() instanceof BitmapDrawable && ((BitmapDrawable) view.getDrawable()).getBitmap() != null;
    }

    @Test
    public void loadShowsTheImageInTheView() throws Exception {
        ImageView view = new ImageView(app);
        new ImageLoaderHelper(app, false, false).load(view, serve("plain"));
        TestServer.idleUntil(() -> shows(view));
        assertTrue(shows(view));
        assertEquals(ImageView.ScaleType.CENTER_INSIDE, view.getScaleType());
    }

    @Test
    public void aSizedLoadGoesToTheListenerAndToTheViewOnlyWhileItsTagIsTheUrl() throws Exception {
        Bitmap[] loaded = new Bitmap[2];
        ImageView view = new ImageView(app);
        ImageView reused = new ImageView(app);
        ImageLoaderHelper helper = new ImageLoaderHelper(app, false, false);
        for (ImageView target : new ImageView[]{view, reused}) {
            int index = target == view ? 0 : 1;
            helper.load(target, null, null, serve("sized" + index), 8, 8, ImageView.ScaleType.FIT_XY, new ImageLoaderHelper.IListener() {
                public void onLoadingFailed(String imageUri, View v, FailReason failReason) {
                }

                public void onLoadingComplete(String imageUri, View v, Bitmap loadedImage) {
                    loaded[index] = loadedImage;
                }
            });
        }
        reused.setTag("another address");
        TestServer.idleUntil(() -> loaded[0] != null && loaded[1] != null);
        assertTrue(shows(view));
        assertEquals(ImageView.ScaleType.FIT_XY, view.getScaleType());
        assertNotNull(loaded[1]);
        assertFalse(shows(reused));
    }

    @Test
    public void aFailedLoadShowsTheRetryViewWhichLoadsAgain() throws Exception {
        String url = TestServer.start() + "/img/later.png";
        ImageView view = new ImageView(app);
        View preLoader = new View(app);
        View retryView = new View(app);
        retryView.setVisibility(View.GONE);
        new ImageLoaderHelper(app, false, false).load(view, preLoader, retryView, url, ImageView.ScaleType.CENTER_CROP);
        TestServer.idleUntil(() -> retryView.getVisibility() == View.VISIBLE);
        assertEquals(View.VISIBLE, retryView.getVisibility());
        assertEquals(View.GONE, preLoader.getVisibility());

        serve("later");
        retryView.performClick();
        TestServer.idleUntil(() -> shows(view));
        assertTrue(shows(view));
        assertEquals(View.GONE, retryView.getVisibility());
        assertEquals(View.GONE, preLoader.getVisibility());
    }

    @Test
    public void theCachesHoldALoadedImageUntilItIsRemoved() throws Exception {
        String url = serve("cached");
        ImageLoaderHelper helper = new ImageLoaderHelper(app, true, true);
        ImageView view = new ImageView(app);
        helper.load(view, url);
        TestServer.idleUntil(() -> shows(view));
        assertTrue(helper.isMemoryCache(url));
        assertTrue(helper.isDiskCache(url));
        helper.remove(url);
        assertFalse(helper.isMemoryCache(url));
        assertFalse(helper.isDiskCache(url));
    }
}
