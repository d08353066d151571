/*
 * Holds one display frame buffer's layout (width, height, bits per pixel, pixel format,
 * orientation, row stride, size), a FileDescriptor and two flags named for scaling and rotation.
 * copy() overwrites every one of these fields with the values from another instance.
 */
package jp.co.telvezo.android.framebuffer;

import java.io.FileDescriptor;

/**
 * <p>
 * FrameBufferの情報。
 * </p>
 */
public class FrameBufferInfo {
    public int width;
    public int height;
    public int bpp;
    public int pixelFormat;
    public int orientation;
    public int stride;
    public int size;
    public FileDescriptor fd;
    public boolean bufferIsScaled;
    public boolean bufferIsRotated;

    /**
     * <p>
     * srcの全ての値をコピーする。
     * </p>
     *
     * @param src
     *            コピー元
     */
    public void copy(FrameBufferInfo src) {
        width = src.width;
        height = src.height;
        bpp = src.bpp;
        pixelFormat = src.pixelFormat;
        orientation = src.orientation;
        stride = src.stride;
        size = src.size;
        // Only the reference is assigned, so both objects then hold the same FileDescriptor
        // object.
        fd = src.fd;
        bufferIsScaled = src.bufferIsScaled;
        bufferIsRotated = src.bufferIsRotated;
    }
}
