/*
 * Supplies sessions backed by MediaProjection screen capture; create lazily builds one
 * MediaProjectionFrameBuffer and every session returned shares it. Static init and terminate
 * forward to the frame buffer's shared-projection state. stopMediaProjection and
 * updateMediaProjectionIntent forward to the single frame buffer, so create must run before either
 * one is called.
 */
package jp.co.telvezo.oda.lollipop;

import android.content.Context;
import android.content.Intent;
import android.media.projection.MediaProjection;
import android.os.Handler;
import android.util.Log;

import jp.co.telvezo.android.framebuffer.IFrameBuffer;
import jp.co.telvezo.android.userinput.IUserInput;
import jp.co.telvezo.oda.IOdaContext;
import jp.co.telvezo.oda.IOdaSession;
import jp.co.telvezo.oda.IPowerManager;
import jp.co.telvezo.oda.NullPowerManager;
import jp.co.telvezo.oda.NullUserInput;

/**
 * <p>
 * MediaProjectionをもとにしたODAのIOdaContext実装クラス。
 * </p>
 *
 * UserInput・PowerManagerは何もしない実装を返す。
 */
public class OdaContextMediaProjection implements IOdaContext {

    private static final String TAG = "OdaContextMediaProjection";

    private final Context mContext;

    // Activityから渡されたMediaProjectionのIntent。
    // 内容は変わり得る。
    private Intent mMediaProjectionIntent;

    private final Handler mHandler;

    private final MediaProjection.Callback mMediaProjectionCallback;

    // 単一のFrameBufferインスタンスを使い回す。
    private MediaProjectionFrameBuffer mFrameBuffer;

    /**
     * <p>
     * コンストラクタ。
     * </p>
     *
     * @param context
     *            Context。nullの場合は例外となる。
     * @param intent
     *            MediaProjectionを取得するためのintent。
     * @param mainLooperHandler
     *            MediaProjection・ImageReaderからのcallbackを受けるHandler。
     * @param callback
     *            MediaProjectionに登録するcallback。
     */
    public OdaContextMediaProjection(Context context,
            Intent intent,
            Handler mainLooperHandler,
            MediaProjection.Callback callback) {
        // Only context is checked; intent, handler and callback may be null here.
        if (context == null) {
            throw new IllegalArgumentException(
                    "context must be not null.");
        }

        mContext = context;
        mMediaProjectionIntent = intent;
        mHandler = mainLooperHandler;
        mMediaProjectionCallback = callback;

        // FrameBufferはcreate()で作成する
        mFrameBuffer = null;
    }

    @Override
    public IOdaSession create() {
        // FrameBufferは最初の呼び出し時にだけ作成する。
        if (mFrameBuffer == null) {
            // The Intent captured is whatever mMediaProjectionIntent holds at the first create;
            // later creates ignore newer values.
            mFrameBuffer = new MediaProjectionFrameBuffer(
                    mContext, mHandler, mMediaProjectionIntent,
                    mMediaProjectionCallback);
        }

        // Each call returns a new session object around the same frame buffer; close does nothing,
        // so closing a session never stops capture.
        return new IOdaSession() {
            @Override
            public IFrameBuffer getFrameBuffer() {
                return mFrameBuffer;
            }

            @Override
            public IUserInput getUserInput() {
                return new NullUserInput();
            }

            @Override
            public IPowerManager getPowerManager() {
                return new NullPowerManager();
            }

            @Override
            public void close() {
                // Do nothing here.
            }
        };
    }

    /**
     * <p>
     * 共有しているMediaProjectionの状態を初期化する。
     * </p>
     **/
    public static void init() {
        MediaProjectionFrameBuffer.init();
    }

    /**
     * <p>
     * 共有しているMediaProjectionを停止し、状態を解放する。
     * </p>
     **/
    public static void terminate() {
        MediaProjectionFrameBuffer.terminate();
    }

    /**
     * MediaProjectionが停止した事をFrameBufferに通知する。
     */
    public void stopMediaProjection() {
        // mFrameBuffer is null until the first create, so calling this earlier throws
        // NullPointerException.
        mFrameBuffer.stopMediaProjection();
    }

    /**
     * 新しいMediaProjectionIntentを指定する。
     *
     * @param intent
     *            新しいMediaProjectionIntent
     * @return
     *         intentがnullの場合は-1。
     *         それ以外はFrameBufferのupdateMediaProjectionIntentの結果。
     */
    public int updateMediaProjectionIntent(Intent intent) {
        if (intent == null) {
            Log.e(TAG, "MediaProjection intent is null.");
            return -1;
        }

        // Stored here as well, so a frame buffer created by a later first create starts with this
        // Intent.
        mMediaProjectionIntent = intent;
        return mFrameBuffer.updateMediaProjectionIntent(intent);
    }

    @Override
    public boolean isAvailable() {
        // Always true, whatever the projection state.
        return true;
    }
}
