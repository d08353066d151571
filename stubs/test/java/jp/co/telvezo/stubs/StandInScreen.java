/*
 * STAND-IN: the device's screen, which Robolectric doesn't have: under its default graphics
 * nothing draws into a virtual display and an ImageReader's images have no planes. show(Bitmap)
 * makes a Bitmap the screen and posts a frame to the surface of each live virtual display, and
 * the shadows below (registered in src/test/resources/robolectric.properties) give that image
 * one RGBA plane with the screen's pixels at the image's size, rows padded past width * 4.
 */
package jp.co.telvezo.stubs;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.display.DisplayManagerGlobal;
import android.hardware.display.IVirtualDisplayCallback;
import android.hardware.display.VirtualDisplay;
import android.media.Image;
import android.view.Display;
import android.view.Surface;

import java.nio.ByteBuffer;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowImageReader;
import org.robolectric.util.ReflectionHelpers.ClassParameter;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * 画面 (スタンドイン).
 */
public final class StandInScreen {
    // 行末の詰め物 (バイト)
    private static final int ROW_PADDING = 16;

    private static final List<VirtualDisplay> sLiveDisplays = new CopyOnWriteArrayList<>();

    private static volatile Bitmap sScreen;

    private StandInScreen() {
    }

    /**
     * screen を画面に表示し, 生きている各仮想ディスプレイの surface にフレームを送る.
     */
    public static void show(Bitmap screen) {
        sScreen = screen;
        for (VirtualDisplay display : sLiveDisplays) {
            Surface surface = display.getSurface();
            if (surface != null) {
                Canvas canvas = surface.lockCanvas(null);
                surface.unlockCanvasAndPost(canvas);
            }
        }
    }

    /**
     * 生きている仮想ディスプレイを記録する.
     */
    @Implements(VirtualDisplay.class)
    public static class ShadowLiveVirtualDisplay {
        @RealObject
        private VirtualDisplay mRealDisplay;

        @Implementation
        protected void __constructor__(DisplayManagerGlobal global, Display display,
                IVirtualDisplayCallback token, Surface surface) {
            Shadow.invokeConstructor(VirtualDisplay.class, mRealDisplay,
                    ClassParameter.from(DisplayManagerGlobal.class, global),
                    ClassParameter.from(Display.class, display),
                    ClassParameter.from(IVirtualDisplayCallback.class, token),
                    ClassParameter.from(Surface.class, surface));
            sLiveDisplays.add(mRealDisplay);
        }

        @Implementation
        protected void release() {
            sLiveDisplays.remove(mRealDisplay);
            reflector(VirtualDisplayReflector.class, mRealDisplay).release();
        }

        @Resetter
        public static void reset() {
            sLiveDisplays.clear();
            sScreen = null;
        }
    }

    @ForType(VirtualDisplay.class)
    interface VirtualDisplayReflector {
        @Direct
        void release();
    }

    /**
     * ImageReader のイメージに画面のピクセルを持つ plane を与える.
     */
    @Implements(className = "android.media.ImageReader$SurfaceImage")
    public static class ShadowScreenImage extends ShadowImageReader.ShadowSurfaceImage {
        @RealObject
        private Image mRealImage;

        @Implementation
        protected Image.Plane[] getPlanes() {
            int width = mRealImage.getWidth();
            int height = mRealImage.getHeight();
            // Every row here ends in a fixed 16 spare bytes, so a 100-pixel-wide image gets a
            // rowStride of 416; on a device the stride comes from the graphics buffer and may have
            // no padding at all, so readers have to step rows by getRowStride().
            int rowStride = width * 4 + ROW_PADDING;
            ByteBuffer buffer = ByteBuffer.allocateDirect(rowStride * height);
            Bitmap screen = sScreen;
            // Pixels come from the Bitmap given to show(), not from anything drawn to the surface;
            // before any show() the plane holds only zero bytes.
            for (int y = 0; screen != null && y < height; y++) {
                for (int x = 0; x < width; x++) {
                    int color = screen.getPixel(x * screen.getWidth() / width,
                            y * screen.getHeight() / height);
                    buffer.position(y * rowStride + x * 4);
                    buffer.put((byte) (color >> 16)).put((byte) (color >> 8))
                            .put((byte) color).put((byte) (color >>> 24));
                }
            }
            buffer.rewind();
            return new Image.Plane[] {new Image.Plane() {
                @Override
                public int getRowStride() {
                    return rowStride;
                }

                @Override
                public int getPixelStride() {
                    return 4;
                }

                @Override
                public ByteBuffer getBuffer() {
                    return buffer;
                }
            }};
        }
    }
}
