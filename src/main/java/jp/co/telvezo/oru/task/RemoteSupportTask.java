package jp.co.telvezo.oru.task;

import android.os.Looper;
import android.util.Log;

import java.net.InetAddress;
import java.net.UnknownHostException;

import jp.co.telvezo.net.proxy.ProxyProperties;
import jp.co.telvezo.oru.base.OruStatus;
import jp.co.telvezo.oru.peer.NativeRemoteTask;
import jp.co.telvezo.oru.webapi.OperatorEndPoint;

/**
 * リモートサポートタスク.
 */
public class RemoteSupportTask extends BaseTask {
    // デバック用
    private static final String TAG = "RemoteSupportTask";

    // コールバック
    public interface ICallback {

        /**
         * 開始時に呼ばれる.
         *
         * @param task タスクオブジェクト.
         */
        void onStarted(RemoteSupportTask task);

        /**
         * 接続中に呼ばれる.
         *
         * @param task タスクオブジェクト.
         * @param tryingCount この試行回数.
         */
        void onConnecting(RemoteSupportTask task, int tryingCount);

        /**
         * peerオブジェクト生成時に呼ばれる.
         *
         * @param task  タスクオブジェクト.
         * @param objectId remote task の object id.
         */
        void onPeerSetup(RemoteSupportTask task, long objectId);

        /**
         * セッション開始時に呼ばれる.
         *
         * @param task タスクオブジェクト.
         * @param objectId remote task の object id.
         */
        void onSessionOpened(RemoteSupportTask task, long objectId);

        /**
         * 接続している間に呼ばれる(ポーリング).
         *
         * @param task タスクオブジェクト.
         * @param objectId remote task の object id.
         */
        void onIdle(RemoteSupportTask task, long objectId);

        /**
         *セッションが終了した時に呼ばれる.
         *
         * @param task タスクオブジェクト.
         * @param objectId remote task の object id.
         */
        void onSessionClosed(RemoteSupportTask task, long objectId);

        /**
         * 切断されて再接続が何度も失敗した場合に呼ばれる.
         *
         * @param task タスクオブジェクト.
         */
        void onFailed(RemoteSupportTask task);

        /**
         * 切断された時に呼ばれる.
         *
         * @param task タスクオブジェクト.
         * @param tryingCount この試行回数.
         */
        void onDisconnected(RemoteSupportTask task, int tryingCount);

        /**
         * 停止された時に呼ばれる.
         *
         * @param task タスクオブジェクト.
         */
        void onAborted(RemoteSupportTask task);

        /**
         * セッション終了要求が成功した時に呼ばれる.
         *
         * @param task タスクオブジェクト.
         * @param objectId remote task の object id.
         */
        void onSessionClosedSuccessfully(RemoteSupportTask task, long objectId);

        /**
         * 回復不能な異常が生じた場合に呼ばれる.
         *
         * @param task タスクオブジェクト.
         */
        void onFatalErrorOccured(RemoteSupportTask task);

        /**
         * 終了時に呼ばれる.
         * 何らかの形で終了すると呼ばれる.
         *
         * @param task タスクオブジェクト.
         */
        void onStopped(RemoteSupportTask task);
    }

    // RemoteTask タスクの処理ステータス
    private static final int RESULT_SUCCEEDED = 0;
    private static final int RESULT_FAILED = 1;
    private static final int RESULT_ABORTED = 2;
    private static final int RESULT_FATAL_ERROR_OCCURED = 3;

    // 引数
    private final Config mConfig;
    private final OperatorEndPoint mEndPoint;
    private final String mRootPem;
    private ProxyProperties mProxyProperties;
    private final ICallback mCallback;

    // プロキシURL文字列
    private String mProxyUrl = "";

    // callback に渡すオブジェクト ID.
    private long mObjectId = 0;

    // RemoteTask の生成 + 開始からの試みカウント
    private int mTries = 1;

    // 中断要求を受け付けている場合は true
    private boolean mAborted = false;

    // セッションクローズ要求を出した場合に true
    private boolean mHasClosed = false;

    /**
     * コンストラクタ.
     *
     * @param config オプション.
     * @param endPoint Operator接続用Endpoint.
     * @param rootPem ルート証明書.
     * @param proxyProperties プロキシ(使用しない場合は、null).
     * @param callback コールバックインターフェイス.
     */
    public RemoteSupportTask(
            Config config,
            OperatorEndPoint endPoint,
            String rootPem,
            ProxyProperties proxyProperties,
            ICallback callback) {
        super(config);
        if (endPoint == null) {
            throw new IllegalArgumentException("endPoint is null.");
        }
        if (rootPem == null) {
            throw new IllegalArgumentException("rootPem is null.");
        }
        if (callback == null) {
            throw new IllegalArgumentException("callback is null.");
        }

        mConfig = config;
        mEndPoint = endPoint;
        mRootPem = rootPem;
        mProxyProperties = proxyProperties;
        mCallback = callback;
    }

    /**
     * 対象となっている RemoteTask の object ID を取得.
     *
     * @return オブジェクトID.
     */
    public long getObjectId() {
        return mObjectId;
    }

    // Runnable interface

    /**
     * 実処理.
     */
    @Override
    public void run() {
        // このスレッドで Looper を用意する.
        Looper.prepare();

        // Looper.prepare above throws if this thread already has a Looper, so each run needs a
        // thread of its own.
        mCallback.onStarted(this);
        try {
            // An abort during the initial wait skips connecting entirely. onStopped still fires.
            if (waitForAbort(mConfig.getWaitMsForAbort())) {
                Log.v(TAG, "canceled by user while waiting abort or pause.");
                mCallback.onAborted(this);
                return;
            }

            // プロキシURL文字列の用意
            mProxyUrl = createProxyUrlString();

            int result = doTask();
            switch (result) {
            case RESULT_SUCCEEDED:
                Log.v(TAG, "connection disconnected successfully.");
                mCallback.onSessionClosedSuccessfully(this, mObjectId);
                break;

            case RESULT_FAILED:
                Log.w(TAG, "retry failed.");
                mCallback.onFailed(this);
                break;

            case RESULT_ABORTED:
                Log.d(TAG, "auto retry canceld by user.");
                mCallback.onAborted(this);
                break;

            case RESULT_FATAL_ERROR_OCCURED:
                mCallback.onFatalErrorOccured(this);
                break;

            default:
                throw new InternalError(String.format(
                        "unexpected value returned(%d)", result));
            }
        } finally {
            // onStopped is always the last callback, even when doTask or a callback throws.
            mCallback.onStopped(this);
        }
    }

    /**
     * セッションクローズ要求を出したかを返す.
     *
     * @return セッションクローズ要求を出していれば true.
     */
    public boolean hasClosed() {
        return mHasClosed;
    }

    /**
     * セッションの終了を要求.
     *
     * @return リクエストが受理された場合 true. 失敗した場合 false. (既に切断されているなど).
     */
    public boolean close() {
        return close(mObjectId);
    }

    // privates

    /**
     * 実処理.
     *
     * @return 最終処理結果.
     */
    private int doTask() {
        int result = RESULT_FAILED;
        for (mTries = 1; shouldContinueTask(mTries); mTries++) {
            mCallback.onConnecting(this, mTries);

            int status = runOnce();
            // SESSION_CLOSED from runOnce ends all attempts with success, without checking abort.
            if (status == OruStatus.SESSION_CLOSED) {
                return RESULT_SUCCEEDED;
            }

            // Retryable status is checked before mAborted. After an abort with a retryable status,
            // the loop goes on to onDisconnected, then waitForAbort returns true at once and the
            // result is aborted.
            if (OruStatus.shouldRetry(status)) {
                // retry.
            } else if (mAborted) {
                result = RESULT_ABORTED;
                break;
            } else {
                // unrecoverable error.
                result = RESULT_FATAL_ERROR_OCCURED;
                break;
            }

            mCallback.onDisconnected(this, mTries);

            if (waitForAbort(mConfig.getRetryIntervalMs())) {
                result = RESULT_ABORTED;
                break;
            }
        }
        // finish retrying.

        return result;
    }

    /**
     * 一時実行.
     *
     * @return 実行ステータス.
     */
    private int runOnce() {
        String url = String.format(
                "orcprs://%s:%d/",
                mEndPoint.getAddress(),
                mEndPoint.getPortNumber());

        long objectId;
        // The proxy variant is used only when proxy properties were given and shouldPassProxy
        // accepts this URL.
        if (mProxyProperties != null && mProxyProperties.shouldPassProxy(url)) {
            objectId = NativeRemoteTask.constructWithProxy(
                    url,
                    mEndPoint.getUsesRelay(),
                    mProxyUrl,
                    mEndPoint.getSessionId(),
                    mRootPem);
        } else {
            objectId = NativeRemoteTask.construct(
                    url,
                    mEndPoint.getUsesRelay(),
                    mEndPoint.getSessionId(),
                    mRootPem);
        }

        // On construct failure, 0 is returned as the status and doTask judges it through
        // OruStatus.shouldRetry like any other status.
        if (objectId == 0) {
            Log.e(TAG, "NativeRemoteTask.construct() failed.");
            return 0;
        }
        // mObjectId is not cleared after destruct, so getObjectId and close() use the last id.
        mObjectId = objectId;

        int status;
        int lastStatus = 0;

        try {
            // ここで NativeRemoteTask の構築が終わった扱いなので、サービスを止める, 止めないに関わらず
            // ハンドラを実行する.
            mCallback.onPeerSetup(this, objectId);

            do {
                // progress を取得してからステータスを取得する.
                int progress = NativeRemoteTask.progress(objectId);
                status = NativeRemoteTask.getStatus(objectId);
                // A nonzero progress ends this attempt. onSessionClosed fires only if the previous
                // status was SESSION_CLOSED or the current one is SESSION_LOST.
                if (progress != 0) {
                    if (sessionClosed(lastStatus, status)) {
                        mCallback.onSessionClosed(this, objectId);
                    }
                    break;
                }

                if (sessionOpened(lastStatus, status)) {
                    // リトライカウントをクリアする.
                    mTries = 1;

                    mCallback.onSessionOpened(this, objectId);
                }

                // 中断要求があったら終了する.
                if (waitForAbort(1L)) {
                    // Set before close so doTask reports aborted rather than a fatal error when
                    // the final status is not retryable.
                    mAborted = true;
                    close();
                    break;
                }

                mCallback.onIdle(this, objectId);
                lastStatus = status;
            } while (true);
        } finally {
            // Always destroys the native object, even when a callback throws.
            NativeRemoteTask.destruct(objectId);
        }

        Log.v(TAG, String.format("remote task done. last status = %d", status));
        return status;
    }

    /**
     * ネイティブ側に渡すプロキシURL文字列の生成.
     *
     * @return プロキシURL文字列. プロキシを使用しない場合は null.
     */
    private String createProxyUrlString() {
        if (mProxyProperties == null || !mProxyProperties.isEnabled()) {
            return null;
        }

        String host = resolveHostName(mProxyProperties.host);
        if (mProxyProperties.hasCredential()) {
            // ユーザー名＆パスワードが設定されている場合
            return String.format(
                    "proxy://%s:%s@%s:%d/",
                    mProxyProperties.userName,
                    mProxyProperties.password,
                    host,
                    mProxyProperties.port);
        } else {
            return String.format(
                    "proxy://%s:%d/", host, mProxyProperties.port);
        }

    }

    /**
     * ホスト名をIPアドレスに変換.
     *
     * @param hostName ホスト名.
     * @return IP アドレス.
     */
    private String resolveHostName(String hostName) {
        try {
            InetAddress addr = InetAddress.getByName(hostName);
            String ipAddress = addr.getHostAddress();

            Log.d(TAG, String.format("IP address of %s is %s", hostName, ipAddress));
            return ipAddress;
        } catch (UnknownHostException e) {
            Log.e(TAG, e.toString());
            // On lookup failure the host name is passed on unchanged.
            return hostName;
        }
    }

    /**
     * セッションクローズ要求.
     *
     * @param objectId リモートタスクのオブジェクトID.
     * @return 要求が失敗した場合は false.
     */
    private boolean close(long objectId) {
        // Set before the native call, so hasClosed reports true even when the close fails.
        mHasClosed = true;
        int ret = NativeRemoteTask.close(objectId);
        if (ret != 0) {
            Log.e(TAG, String.format("NativeRemoteTask.close() failed(%d).", ret));
            return false;
        } else {
            return true;
        }
    }

    /**
     * セッションが閉じたかを調べる.
     *
     * @param lastStatus 前回の status.
     * @param status 現在の status.
     * @return セッションが閉じていれば true.
     */
    private boolean sessionClosed(int lastStatus, int status) {
        return (lastStatus == OruStatus.SESSION_CLOSED
                || status == OruStatus.SESSION_LOST);
    }

    /**
     * セッションがオープンされたかを調べる.
     *
     * @param lastStatus 前回の status.
     * @param status 現在の status.
     * @return セッションオープン状態なら true
     */
    private boolean sessionOpened(int lastStatus, int status) {
        // True only on the transition into SESSION_OPENED, so onSessionOpened fires once per entry
        // rather than on every poll.
        return (lastStatus != status && status == OruStatus.SESSION_OPENED);
    }
}
