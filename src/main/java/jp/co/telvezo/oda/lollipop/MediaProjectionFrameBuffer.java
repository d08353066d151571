/*
 * Captures the screen into a Bitmap through Android MediaProjection. An ImageReader surface backs
 * an auto-mirroring VirtualDisplay, and each image the reader delivers is copied into the Bitmap.
 * start sizes the Bitmap from the real display size times the scale set by setScale.
 * setupFrameBuffer then obtains, or reuses, the process-wide projection kept in static fields
 * under sMediaProjectionLock, and keeps reusing it while the same Intent object is passed. update
 * drives an idle/capturing/captured state that onImageAvailable advances on the handler thread;
 * the instance state they share is guarded by mLock. stop frees the per-instance display, reader
 * and Bitmap, while terminate stops the shared projection.
 */
package jp.co.telvezo.oda.lollipop;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.Image;
import android.media.ImageReader;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Surface;
import android.view.WindowManager;

import java.nio.Buffer;
import java.nio.ByteBuffer;

import jp.co.telvezo.android.framebuffer.DisplayUtility;
import jp.co.telvezo.android.framebuffer.FrameBufferInfo;
import jp.co.telvezo.android.framebuffer.IFrameBufferFromBitmap;
import jp.co.telvezo.graphics.BitmapUtils;

/**
 * <p>
 * MediaProjectionにおけるFrameBuffer実装。ImageReader、VirtualDisplay、MediaProjection運用に関わる処理を実装する。
 *</p>
 */
public class MediaProjectionFrameBuffer implements IFrameBufferFromBitmap,
        ImageReader.OnImageAvailableListener {

    private final static String TAG = "MediaProjectionFrameBuffer";

    /**
     * update moves IDLE to CAPTURING; onImageAvailableLocked sets CAPTURED after copying a frame;
     * the next update returns 0 and goes back to IDLE.
     */
    private final static int STATE_IDLE = 0;

    private final static int STATE_CAPTURING = 1;

    private final static int STATE_CAPTURED = 2;

    /**
     * MediaProjectionはインスタンス間で共有する。
     * 前回と同じMediaProjectionIntentが渡された場合は既存のMediaProjectionを使い回し、
     * 異なるIntentの場合は既存のものを停止して作り直す。
     */
    private static final Object sMediaProjectionLock = new Object();

    // sMediaProjectionLockで保護する
    private static MediaProjection sMediaProjection;

    // sMediaProjectionLockで保護する
    private static Intent sMediaProjectionIntentPrev;

    // Activityから渡されたMediaProjectionのIntent。
    // 内容は変わり得るintent
    private Intent mMediaProjectionIntent;

    private final Object mLock = new Object();

    /**
     * Set by stopMediaProjection and cleared when a new Intent is accepted; it only selects which
     * code update returns after a size change.
     */
    private boolean mMediaProjectionStopped = false;

    /**
     * Display size recorded at the last successful start; update and updateMediaProjectionIntent
     * compare the current size against it.
     */
    private final FrameBufferInfo mInfoOnStart = new FrameBufferInfo();

    /**
     * Scratch info reused by update and updateMediaProjectionIntent so no object is allocated per
     * call.
     */
    private final FrameBufferInfo mInfoTmp = new FrameBufferInfo();

    /**
     * Read only in start, so setScale must precede start to take effect; example: 1080x1920 with
     * 0.5 gives a 540x960 capture.
     */
    private double mScale = 1.0;

    private Bitmap mBitmap = null;

    /**
     * Published only after setup succeeds; stop and updateMediaProjectionIntent use it to
     * unregister this instance's callback.
     */
    private MediaProjection mMediaProjection = null;

    private MediaProjection.Callback mMediaProjectionCallback = null;

    private ImageReader mImageReader = null;

    private VirtualDisplay mVirtualDisplay = null;

    private int mState = STATE_IDLE;

    // コールバックを受けるHandler
    private final Handler mHandler;

    private final MediaProjectionManager mMediaProjectionManager;

    private final WindowManager mWindowManager;

    private final DisplayUtility mDisplayUtility;

    @Override
    public int connect() {
        return 0;
    }

    @Override
    public int shutdown() {
        // Do nothing here.
        return 0;
    }

    @Override
    public int setScale(double scale) {
        mScale = scale;
        return 0;
    }

    @Override
    public int getMonitorInfo(int fbIndex, FrameBufferInfo info) {
        // Do not use fbIndex here.
        // assume only one frame buffer.
        getMonitorInfo(info);
        // fbIndex is ignored; every index reports the default display.
        return 0;
    }

    @Override
    public int start(int fbIndex, FrameBufferInfo info) {
        getMonitorInfo(info);

        // The casts truncate; example: 1080 * 0.333 = 359.64 becomes 359.
        int dstWidth = (int) (info.width * mScale);
        int dstHeight = (int) (info.height * mScale);
        // The Bitmap is created before setup so it can be recycled if setup fails;
        // Bitmap.createBitmap throws when a scaled dimension truncates to 0.
        Bitmap bitmap = Bitmap.createBitmap(dstWidth, dstHeight,
                Bitmap.Config.ARGB_8888);

        int result = setupFrameBuffer(dstWidth, dstHeight);
        // On success, the size, Bitmap and IDLE state are published together under mLock so update
        // starts a fresh capture cycle.
        if (result == 0) {
            synchronized (mLock) {
                mInfoOnStart.copy(info);
                mBitmap = bitmap;
                mState = STATE_IDLE;
            }
        } else if (result == -1) {
            if (bitmap != null) {
                bitmap.recycle();
            }
        }

        return result;
    }

    @Override
    public int stop() {
        // Releases the virtual display, closes the reader and unregisters the callback, but leaves
        // the shared MediaProjection running for reuse; terminate() stops it.
        int result = 0;
        synchronized (mLock) {
            do {
                if (mVirtualDisplay != null) {
                    mVirtualDisplay.release();
                    mVirtualDisplay = null;
                }

                if (mImageReader != null) {
                    mImageReader.close();
                    mImageReader = null;
                }

                // Only the callback is unregistered; mMediaProjection keeps its reference so a
                // later setup can reuse the shared projection.
                if ((mMediaProjection != null)
                        && (mMediaProjectionCallback != null)) {
                    mMediaProjection
                            .unregisterCallback(mMediaProjectionCallback);
                }

                // With mBitmap null, a later updateMediaProjectionIntent only stores the Intent
                // and returns 7.
                if (mBitmap != null) {
                    mBitmap.recycle();
                    mBitmap = null;
                }
            } while (false);
        }
        return result;
    }

    @Override
    public int update() {
        // The size check comes first: if the real size differs from start (for example 1080x1920
        // now reads 1920x1080), it returns 3 when the projection was marked stopped and 7
        // otherwise, leaving the state unchanged.
        getMonitorInfo(mInfoTmp);
        if ((mInfoTmp.width != mInfoOnStart.width)
                || (mInfoTmp.height != mInfoOnStart.height)) {
            if (mMediaProjectionStopped) {
                return 3;
            } else {
                return 7;
            }
        }

        int result = 0;
        synchronized (mLock) {
            // Trace: IDLE gives 6 and becomes CAPTURING; CAPTURING keeps giving 6 until a frame is
            // copied and sets CAPTURED; the next call gives 0 and resets to IDLE, so 0 means at
            // least one new frame reached the Bitmap.
            switch (mState) {
            case STATE_CAPTURING:
                result = 6;
                break;
            case STATE_CAPTURED:
                mState = STATE_IDLE;
                result = 0;
                break;
            case STATE_IDLE:
                mState = STATE_CAPTURING;
                result = 6;
                break;
            default:
                return 6;
            }
        }
        return result;
    }

    @Override
    public Bitmap getBitmap() {
        synchronized (mLock) {
            // The same Bitmap object is handed out and is later overwritten in place by
            // onImageAvailableLocked; stop recycles it.
            return mBitmap;
        }
    }

    @Override
    public boolean isDirty() {
        synchronized (mLock) {
            // True from the moment a frame is copied until the update call that acknowledges it.
            return (mState == STATE_CAPTURED);
        }
    }

    /**
     * Only system services and arguments are stored here; no projection, reader or display exists
     * until start.
     */
    public MediaProjectionFrameBuffer(Context context,
            Handler handler,
            Intent intent,
            MediaProjection.Callback cb) {
        mHandler = handler;
        mMediaProjectionIntent = intent;
        mMediaProjectionManager = (MediaProjectionManager) context
                .getSystemService(Context.MEDIA_PROJECTION_SERVICE);
        mMediaProjectionCallback = cb;
        mWindowManager = (WindowManager) context
                .getSystemService(Context.WINDOW_SERVICE);
        mDisplayUtility = new DisplayUtility();
    }

    /**
     * Clears the shared references without stopping the projection, unlike terminate.
     */
    public static void init() {
        synchronized (sMediaProjectionLock) {
            sMediaProjection = null;
            sMediaProjectionIntentPrev = null;
        }
    }

    public static void terminate() {
        synchronized (sMediaProjectionLock) {
            if (sMediaProjection != null) {
                sMediaProjection.stop();
                sMediaProjection = null;
            }
            sMediaProjectionIntentPrev = null;
        }
    }

    // OnImageAvailableListener
    @Override
    public void onImageAvailable(ImageReader imageReader) {
        // Runs on the thread of mHandler, which setupFrameBuffer passes when attaching this
        // listener.
        synchronized (mLock) {
            onImageAvailableLocked(imageReader);
        }
    }

    /**
     * Only width and height vary, taken from DisplayUtility; every other field is set to a
     * constant, with 32 bpp, stride 0, no fd, and neither scaled nor rotated.
     */
    private void getMonitorInfo(FrameBufferInfo outInfo) {
        Display display = mWindowManager.getDefaultDisplay();

        Point size = mDisplayUtility.getRealSize(display);

        outInfo.width = size.x;
        outInfo.height = size.y;
        outInfo.bpp = 32;
        outInfo.pixelFormat = 14;

        outInfo.orientation = 0;

        outInfo.stride = 0;

        outInfo.size = -1;
        outInfo.fd = null;

        outInfo.bufferIsScaled = false;

        outInfo.bufferIsRotated = false;
    }

    /**
     * MediaProjectionが停止した事を事前に通知する
     */
    public void stopMediaProjection() {
        // Only sets the flag; it changes update's size-change code from 7 to 3 until a new Intent
        // is accepted.
        synchronized (mLock) {
            mMediaProjectionStopped = true;
        }
    }

    /**
     * 新しいMediaProjectionIntentを指定する。
     * 画面サイズが開始時から変わっておらずBitmapがある場合は、新しいIntentで
     * FrameBufferを再セットアップしてその結果を返す。
     * それ以外の場合はIntentを保持するだけで7を返す。
     */
    public int updateMediaProjectionIntent(Intent intent) {
        int result;
        getMonitorInfo(mInfoTmp);
        // No Bitmap means start never succeeded or stop has run; in that case, or after a size
        // change, the Intent is only stored for the next start.
        if ((mInfoTmp.width != mInfoOnStart.width)
                || (mInfoTmp.height != mInfoOnStart.height)
                || (mBitmap == null)) {
            // 画面サイズが変わった場合、Intentを保持しておくだけでよい。
            synchronized (mLock) {
                mMediaProjectionIntent = intent;
                mMediaProjectionStopped = false;
            }
            result = 7;
        } else {
            do {
                // The current reader, display and callback are torn down because setupFrameBuffer
                // makes new ones; the new Intent object also differs from
                // sMediaProjectionIntentPrev, so setup stops and replaces the shared projection.
                synchronized (mLock) {
                    if (mVirtualDisplay != null) {
                        mVirtualDisplay.release();
                        mVirtualDisplay = null;
                    }

                    if (mImageReader != null) {
                        mImageReader.close();
                        mImageReader = null;
                    }

                    if ((mMediaProjection != null)
                            && (mMediaProjectionCallback != null)) {
                        mMediaProjection
                                .unregisterCallback(mMediaProjectionCallback);
                    }

                    mMediaProjectionIntent = intent;
                }
                // The existing Bitmap dimensions are reused so the Bitmap stays valid; on failure
                // the state and stopped flag are left unchanged.
                result = setupFrameBuffer(mBitmap.getWidth(),
                        mBitmap.getHeight());
                if (result == 0) {
                    synchronized (mLock) {
                        mState = STATE_IDLE;
                        mMediaProjectionStopped = false;
                    }
                }
            } while (false);
        }

        return result;
    }

    // width, heightに応じたImageReader, VirtualDisplayのセットアップ。
    // 内部で、AndroidのMediaProjectionのインスタンス取得,
    // MediaProjectionのコールバック登録を行う。
    private int setupFrameBuffer(int width, int height) {
        // result stays -1 unless every step below completes.
        int result = -1;
        VirtualDisplay virtualDisplay = null;
        ImageReader imageReader = null;

        MediaProjection mediaProjection;
        synchronized (sMediaProjectionLock) {
            mediaProjection = sMediaProjection;
        }

        try {
            synchronized (sMediaProjectionLock) {
                // Intents are compared by reference: a different Intent object, even with equal
                // content, stops the old projection; after init the previous Intent is null, so
                // this branch also runs.
                if ((sMediaProjectionIntentPrev == null)
                        || (mMediaProjectionIntent != sMediaProjectionIntentPrev)) {
                    if (mediaProjection != null) {
                        mediaProjection.stop();
                        mediaProjection = null;
                    }
                    sMediaProjectionIntentPrev = mMediaProjectionIntent;
                }

                // getMediaProjection is called only when no projection is left to reuse, so one
                // projection serves every setup with the same Intent.
                if (mediaProjection == null) {
                    mediaProjection = getMediaProjection();
                    if (mediaProjection == null) {
                        throw new RuntimeException(
                                "getMediaProjection() failed.");
                    }

                    sMediaProjection = mediaProjection;
                }
                // The callback is registered on every setup, and stop and
                // updateMediaProjectionIntent unregister it before the next one.
                mediaProjection.registerCallback(mMediaProjectionCallback,
                        mHandler);
            }

            // The reader holds up to two images at once; the listener's acquireLatestImage skips
            // older ones.
            int imageReaderMaxImages = 2;
            imageReader = createImageReader(width, height,
                    imageReaderMaxImages);
            // The listener is attached before the virtual display starts rendering into the
            // reader's surface.
            imageReader.setOnImageAvailableListener(this, mHandler);

            virtualDisplay = createVirtualDisplay(mediaProjection, imageReader);
            // Frames arriving before this assignment are dropped by the identity check in
            // onImageAvailableLocked.
            synchronized (mLock) {
                mMediaProjection = mediaProjection;
                mImageReader = imageReader;
                mVirtualDisplay = virtualDisplay;
            }

            result = 0;
        } catch (Exception e) {
            // Partial work is undone; the projection is stopped even when it was a reused shared
            // one.
            e.printStackTrace();

            if (virtualDisplay != null) {
                virtualDisplay.release();
            }

            if (imageReader != null) {
                imageReader.close();
            }

            if (mediaProjection != null) {
                mediaProjection.stop();
            }
            synchronized (sMediaProjectionLock) {
                // A stopped projection is not shared, so the next setup gets a new one.
                sMediaProjection = null;
            }

            result = -1;
        }

        return result;
    }

    private MediaProjection getMediaProjection() {
        // RESULT_OK is passed with the stored Intent, which is treated as a granted permission
        // result.
        int resultCode = Activity.RESULT_OK;
        return mMediaProjectionManager
                .getMediaProjection(resultCode, mMediaProjectionIntent);
    }

    private ImageReader createImageReader(int width, int height, int maxImages) {
        // RGBA_8888 gives four bytes per pixel, matching the ARGB_8888 Bitmap made in start.
        int imageFormat = PixelFormat.RGBA_8888;
        return ImageReader.newInstance(width, height,
                imageFormat, maxImages);
    }

    // この時にsurfaceにバインドされる。
    private VirtualDisplay createVirtualDisplay(
            MediaProjection mediaProjection, ImageReader imageReader) {
        String name = "OdaContextMediaProjection";
        int width = imageReader.getWidth();
        int height = imageReader.getHeight();
        // DENSITY_DEFAULT is 160 dpi; AUTO_MIRROR makes the virtual display show the default
        // display's content.
        int densityDpi = DisplayMetrics.DENSITY_DEFAULT;
        int flags = DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR;
        Surface surface = imageReader.getSurface();
        VirtualDisplay.Callback callback = null;
        Handler handler = null;
        return mediaProjection.createVirtualDisplay(
                name, width, height,
                densityDpi, flags, surface, callback, handler);
    }

    // ImageReader#setOnImageAvailableListenerに指定したリスナーから、mLockを取った状態で呼ばれる。
    // 最新のイメージをmBitmapへコピーする。
    private void onImageAvailableLocked(ImageReader imageReader) {
        // Frames are skipped, not thrown, when the reader is null or stale.
        if (imageReader == null) {
            Log.e(TAG, "imageReader is null.");
            return;
        }

        // Java monitors are reentrant, so taking mLock again while onImageAvailable already holds
        // it does not block.
        synchronized (mLock) {
            if (mImageReader == null) {
                Log.w(TAG, "mImageReader is null.");
                return;
            }

            // The reader may come from an earlier setup that has already been replaced.
            if (imageReader != mImageReader) {
                // 破棄済みのImageReaderからのイメージは捨てる。
                Log.w(TAG, "imageReader is not expected one. "
                        + "skip this image.");
                return;
            }
        } // end of synchronized

        // Returns the newest pending image and discards older ones, or null when none is pending.
        Image image = imageReader.acquireLatestImage();
        if (image == null) {
            return;
        }

        try {
            if (mBitmap == null) {
                Log.d(TAG, "mBitmap is null...");
                return;
            }

            // RGBA_8888 images have a single plane holding all channels.
            Image.Plane plane = image.getPlanes()[0];

            // The cast to Buffer calls rewind through the base class, so it links on runtimes
            // where ByteBuffer has no covariant rewind; rewinding starts the copy at the first
            // byte.
            ByteBuffer buffer = (ByteBuffer) ((Buffer) plane.getBuffer()).rewind();
            // rowstrideがbitmapのそれとは異なる場合がある。
            BitmapUtils.copyPixelsToBitmap(mBitmap, buffer,
                    plane.getRowStride());

            // CAPTURED is set even from IDLE, so isDirty can turn true before update is called.
            mState = STATE_CAPTURED;
        } finally {
            // Closing frees the reader slot; with two slots, unclosed images would stop further
            // acquisition.
            image.close();
        }
    }
}
