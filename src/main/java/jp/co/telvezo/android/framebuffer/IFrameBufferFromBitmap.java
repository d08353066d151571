/*
 * A frame buffer whose captured screen is read as a Bitmap, where isDirty() tells whether a new
 * frame is waiting for update().
 */
package jp.co.telvezo.android.framebuffer;

import android.graphics.Bitmap;

/**
 * <p>
 * Bitmapに画面を保持するFrameBufferのインターフェース。
 * </p>
 */
public interface IFrameBufferFromBitmap extends IFrameBuffer {
    Bitmap getBitmap();

    boolean isDirty();
}
