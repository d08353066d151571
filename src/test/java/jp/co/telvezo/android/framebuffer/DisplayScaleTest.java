/*
 * Robolectric checks on display sizing. DisplayUtility.getRealSize is expected to return the real
 * size set on the shadow display, and FrameBufferScaler's helpers are pinned to fixed outputs,
 * including the error thrown for a zero argument.
 */
package jp.co.telvezo.android.framebuffer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Point;
import android.view.Display;
import android.view.WindowManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DisplayScaleTest {
    private final WindowManager mWindowManager = (WindowManager) RuntimeEnvironment
            .getApplication().getSystemService(Context.WINDOW_SERVICE);

    @Test
    public void realSizeIsTheDisplaysRealSize() {
        Display display = mWindowManager.getDefaultDisplay();
        // The shadow's real width and height are set explicitly, so the expected Point of
        // 1080x1920 does not depend on Robolectric's default display.
        shadowOf(display).setRealWidth(1080);
        shadowOf(display).setRealHeight(1920);

        Point size = new DisplayUtility().getRealSize(display);

        assertEquals(new Point(1080, 1920), size);
    }

    @Test
    public void scaleClampsDensityAndDefaultsTo65535() {
        // The expected mappings are 0.75 to 1.0 and 2.0 to 0.5, both exact, and 12.0 to 0.1 within
        // 1e-6.
        assertEquals(1.0f, FrameBufferScaler.getReasonableScale(0.75f), 0.0f);
        assertEquals(0.5f, FrameBufferScaler.getReasonableScale(2.0f), 0.0f);
        assertEquals(0.1f, FrameBufferScaler.getReasonableScale(12.0f), 1e-6f);

        shadowOf(mWindowManager.getDefaultDisplay()).setDensity(2.0f);
        // With display density 2.0, the WindowManager overload must give exactly 32767.5, which is
        // 65535 / 2.0. A second argument of 0.0 to the two-float overload must throw
        // IllegalArgumentException.
        assertEquals(32767.5f, FrameBufferScaler.getScaledReasonableScale(mWindowManager), 0.0f);
        assertThrows(IllegalArgumentException.class,
                () -> FrameBufferScaler.getScaledReasonableScale(2.0f, 0.0f));
    }
}
