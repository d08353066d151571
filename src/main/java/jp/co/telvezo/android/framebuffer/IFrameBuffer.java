/*
 * Frame-buffer capture lifecycle in which each call returns an int status: connect, set a scale,
 * query or start display fbIndex into a FrameBufferInfo, poll update(), then stop and shut down.
 */
package jp.co.telvezo.android.framebuffer;

/**
 * <p>
 * FrameBufferのインターフェース。
 * </p>
 */
public interface IFrameBuffer {
    int connect();

    int shutdown();

    int setScale(double scale);

    int getMonitorInfo(int fbIndex, FrameBufferInfo info);

    int start(int fbIndex, FrameBufferInfo info);

    int stop();

    int update();
}
