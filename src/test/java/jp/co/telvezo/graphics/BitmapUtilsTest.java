/*
 * Checks that copyPixelsToBitmap skips the padding after each row and reorders RGBA bytes into
 * ARGB. It fills a padded buffer with a byte pattern and compares every pixel with a colour
 * rebuilt from the same offsets.
 */
package jp.co.telvezo.graphics;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.Color;

import java.nio.ByteBuffer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BitmapUtilsTest {

    @Test
    public void copiesRgbaRowsWithPaddedStride() {
        int width = 3;
        int height = 2;
        // Rows of 3 pixels take 12 bytes, so 5 padding bytes follow each row. If the stride were
        // ignored, the second row would read 5 bytes too early.
        int rowStride = width * 4 + 5;
        ByteBuffer buffer = ByteBuffer.allocate(rowStride * height);
        for (int i = 0; i < buffer.capacity(); i++) {
            // Each byte is i*7+1 cut to 8 bits, so neighbouring bytes differ and a swapped channel
            // or offset changes the colour. Values above 127, which reach 232 at i = 33, exercise
            // the & 0xff masking.
            buffer.put(i, (byte) (i * 7 + 1));
        }
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);

        BitmapUtils.copyPixelsToBitmap(bitmap, buffer, rowStride);

        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int offset = y * rowStride + x * 4;
                // The expected colour repeats the offset formula on its own: pixel (0, 1) reads
                // bytes 17 to 20 as R, G, B, A.
                assertEquals(Color.argb(buffer.get(offset + 3) & 0xff, buffer.get(offset) & 0xff,
                        buffer.get(offset + 1) & 0xff, buffer.get(offset + 2) & 0xff),
                        bitmap.getPixel(x, y));
            }
        }
    }
}
