/*
 * Robolectric tests for the MediaProjection-backed frame buffer. setUp calls the static init(),
 * builds a context from a granted consent Intent, takes the session's frame buffer at scale 0.5
 * and starts it on display 0. tearDown stops the frame buffer and calls terminate(). The tests pin
 * update()'s status codes, the dirty flag, the closing of replaced and stopped ImageReaders, and
 * when the projection is stopped, observed through the callback's onStop.
 */
package jp.co.telvezo.oda.lollipop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.media.ImageReader;
import android.media.projection.MediaProjection;
import android.os.Handler;
import android.os.Looper;
import android.view.Display;
import android.view.WindowManager;

import jp.co.telvezo.android.framebuffer.FrameBufferInfo;
import jp.co.telvezo.android.framebuffer.IFrameBuffer;
import jp.co.telvezo.android.framebuffer.IFrameBufferFromBitmap;
import jp.co.telvezo.stubs.ScreenCaptureConsent;
import jp.co.telvezo.stubs.StandInScreen;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class OdaContextMediaProjectionTest {
    private Display mDisplay;
    private Point mRealSize;
    /**
     * Set by onStop, so a test can see that the MediaProjection was stopped.
     */
    private boolean mProjectionStopped = false;
    private OdaContextMediaProjection mOda;
    private IFrameBufferFromBitmap mFrameBuffer;
    private final MediaProjection.Callback mCallback = new MediaProjection.Callback() {
        @Override
        public void onStop() {
            mProjectionStopped = true;
        }
    };

    @Before
    public void setUp() {
        Context context = RuntimeEnvironment.getApplication();
        mDisplay = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE))
                .getDefaultDisplay();
        mRealSize = new Point();
        mDisplay.getRealSize(mRealSize);

        // Static state is set up before any instance exists and is torn down by terminate() in
        // tearDown.
        OdaContextMediaProjection.init();
        mOda = new OdaContextMediaProjection(context, ScreenCaptureConsent.grant(),
                new Handler(Looper.getMainLooper()), mCallback);
        mFrameBuffer = (IFrameBufferFromBitmap) mOda.create().getFrameBuffer();
        // Scale 0.5 halves both bitmap sides, as shownFrameReachesBitmapAtScale asserts; a
        // 1080x1920 display would give 540x960.
        mFrameBuffer.setScale(0.5);
        assertEquals(0, mFrameBuffer.start(0, new FrameBufferInfo()));
    }

    @After
    public void tearDown() {
        mFrameBuffer.stop();
        OdaContextMediaProjection.terminate();
    }

    // 左半分が赤, 右半分が青の画面.
    private Bitmap showScreen() {
        Bitmap screen = Bitmap.createBitmap(mRealSize.x, mRealSize.y, Bitmap.Config.ARGB_8888);
        for (int y = 0; y < mRealSize.y; y++) {
            for (int x = 0; x < mRealSize.x; x++) {
                screen.setPixel(x, y, x < mRealSize.x / 2 ? Color.RED : Color.BLUE);
            }
        }
        StandInScreen.show(screen);
        // Runs the work queued on the main looper, where the Handler from setUp posts, before the
        // test inspects the frame buffer.
        shadowOf(Looper.getMainLooper()).idle();
        return screen;
    }

    @Test
    public void shownFrameReachesBitmapAtScale() {
        // The bitmap is fetched once and checked again after update(), so update() is expected to
        // draw into this same Bitmap.
        Bitmap bitmap = mFrameBuffer.getBitmap();
        assertEquals(mRealSize.x / 2, bitmap.getWidth());
        assertEquals(mRealSize.y / 2, bitmap.getHeight());

        // Before any screen is shown, update() returns 6 on every call and isDirty() stays false.
        assertEquals(6, mFrameBuffer.update());
        assertEquals(6, mFrameBuffer.update());
        assertFalse(mFrameBuffer.isDirty());

        // Showing a frame sets the dirty flag. update() then returns 0 and clears it, and the red
        // left half and blue right half survive scaling at opposite corners.
        showScreen();
        assertTrue(mFrameBuffer.isDirty());
        assertEquals(0, mFrameBuffer.update());
        assertFalse(mFrameBuffer.isDirty());
        assertEquals(Color.RED, bitmap.getPixel(1, 1));
        assertEquals(Color.BLUE, bitmap.getPixel(bitmap.getWidth() - 1, bitmap.getHeight() - 1));
    }

    @Test
    public void changedDisplaySizeThenStoppedProjection() {
        // Widening the real display by 100 pixels makes update() report 7. After
        // stopMediaProjection() it reports 3.
        shadowOf(mDisplay).setRealWidth(mRealSize.x + 100);
        assertEquals(7, mFrameBuffer.update());
        mOda.stopMediaProjection();
        assertEquals(3, mFrameBuffer.update());
    }

    @Test
    public void updateMediaProjectionIntent() {
        // A null Intent is refused with -1. A fresh consent Intent returns 0, and capture still
        // works afterwards.
        assertEquals(-1, mOda.updateMediaProjectionIntent(null));
        assertEquals(0, mOda.updateMediaProjectionIntent(ScreenCaptureConsent.grant()));
        showScreen();
        assertEquals(0, mFrameBuffer.update());
    }

    @Test
    public void replacedAndStoppedReadersAreClosed() {
        // Reads the private mImageReader through reflection. acquireLatestImage throwing
        // IllegalStateException is how a closed ImageReader behaves, so both the replaced reader
        // and the one left at stop() must be closed.
        ImageReader replaced = ReflectionHelpers.getField(mFrameBuffer, "mImageReader");
        assertEquals(0, mOda.updateMediaProjectionIntent(ScreenCaptureConsent.grant()));
        assertThrows(IllegalStateException.class, replaced::acquireLatestImage);
        ImageReader stopped = ReflectionHelpers.getField(mFrameBuffer, "mImageReader");
        mFrameBuffer.stop();
        assertThrows(IllegalStateException.class, stopped::acquireLatestImage);
    }

    @Test
    public void failedSetupDoesNotShareItsStoppedProjection() {
        Context context = RuntimeEnvironment.getApplication();
        Handler handler = new Handler(Looper.getMainLooper());
        Intent intent = ScreenCaptureConsent.grant();
        // Without a callback, setup fails after getting the projection and stops it.
        IFrameBuffer failed = new OdaContextMediaProjection(context, intent, handler, null)
                .create().getFrameBuffer();
        // The failed start returns -1. A later instance with a callback must still start with 0,
        // so the failed setup's stopped projection is not reused.
        assertEquals(-1, failed.start(0, new FrameBufferInfo()));
        IFrameBuffer next = new OdaContextMediaProjection(context, intent, handler, mCallback)
                .create().getFrameBuffer();
        assertEquals(0, next.start(0, new FrameBufferInfo()));
        shadowOf(Looper.getMainLooper()).idle();
        // Cleared after idling, so an onStop delivered during the failed start or earlier does not
        // count; only terminate() below can set it again.
        mProjectionStopped = false;

        OdaContextMediaProjection.terminate();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(mProjectionStopped);
        next.stop();
    }

    @Test
    public void terminateStopsSharedProjection() {
        // terminate() is static and stops the projection started in setUp. onStop arrives only
        // once the main looper is idled.
        OdaContextMediaProjection.terminate();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(mProjectionStopped);
    }
}
