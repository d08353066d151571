/*
 * Converts a raw RGBA_8888 byte buffer, whose rows may be padded, into Android ARGB ints and
 * writes them into a Bitmap. It reads exactly the bitmap's width times height pixels from the
 * buffer.
 */
package jp.co.telvezo.graphics;

import android.graphics.Bitmap;
import android.graphics.Color;

import java.nio.ByteBuffer;

/**
 * <p>
 * Bitmap操作のユーティリティ。
 * </p>
 */
public class BitmapUtils {

    /**
     * <p>
     * RGBA_8888のピクセル列をbitmapへコピーする。
     * </p>
     *
     * @param bitmap
     *            コピー先。このbitmapの幅と高さだけコピーする。
     * @param buffer
     *            RGBA_8888のピクセル列
     * @param rowStride
     *            行の間隔(バイト)。width * 4より大きい場合がある。
     */
    public static void copyPixelsToBitmap(Bitmap bitmap, ByteBuffer buffer,
            int rowStride) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int[] pixels = new int[width * height];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                // Rows start rowStride bytes apart and each pixel takes 4 bytes, so with rowStride
                // 17 the pixel (x=2, y=1) starts at 17 + 8 = 25. The absolute gets leave the
                // buffer's position alone. The buffer needs at least (height-1)*rowStride +
                // width*4 bytes, or get throws IndexOutOfBoundsException.
                int offset = y * rowStride + x * 4;
                // The bytes arrive as R, G, B, A, but Color.argb takes alpha first. The & 0xff
                // turns Java's signed bytes into the range 0..255.
                pixels[y * width + x] = Color.argb(
                        buffer.get(offset + 3) & 0xff,
                        buffer.get(offset) & 0xff,
                        buffer.get(offset + 1) & 0xff,
                        buffer.get(offset + 2) & 0xff);
            }
        }
        // The source stride passed to setPixels is width, because the pixels array is packed with
        // no padding.
        bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
    }
}
