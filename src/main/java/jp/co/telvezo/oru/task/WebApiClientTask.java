/*
 * Runs a web API request with retries and reports exactly one outcome through one of five subclass
 * hooks. run calls doTask, which first waits out the configured abort/pause window and then loops
 * over attempts: build a request, run it abortably, check proxy status, abort and success, then
 * wait the retry interval. mRequest is shared with abortImpl, which runs on the thread calling
 * abort, so an in-flight request can be cancelled.
 */
package jp.co.telvezo.oru.task;

import jp.co.telvezo.net.proxy.ProxyProperties;
import jp.co.telvezo.oru.webapi.Client;
import jp.co.telvezo.oru.webapi.ServerConfig;

/**
 * WebAPI クライアントを使ったアクセスタスクの基底クラス.
 */
public abstract class WebApiClientTask extends BaseTask {
    // 処理結果リザルトコード
    private static final int RESULT_SUCCEEDED = 0;
    /**
     * Each result code maps one-to-one to a hook in run's switch; a new code needs a new case
     * there.
     */
    private static final int RESULT_FAILED = 1;
    private static final int RESULT_ABORTED = 2;
    private static final int RESULT_PROXY_AUTH_REQUIRED = 3;
    private static final int RESULT_PROXY_UNRESOLVED = 4;

    // クライアントオブジェクト.
    protected final Client mClient;

    // mRequest へのアクセス用ロック
    protected final Object mRequestLock = new Object();
    /**
     * Set only around one attempt's doRequestAborting call and null otherwise, so abortImpl
     * cancels only the current request; read and write it only under mRequestLock.
     */
    protected Client.Request mRequest = null;

    /**
     * コンストラクタ.
     *
     * @param serverConfig サーバ設定.
     * @param config　オプション.
     */
    public WebApiClientTask(
            ServerConfig serverConfig, Config config, String userAgent,
            ProxyProperties proxyProperties) {
        super(config);
        if (serverConfig == null) {
            throw new IllegalArgumentException("serverConfig is null");
        }
        // One Client serves every retry, and doTask reads its proxy status after each attempt.
        mClient = new Client(serverConfig, userAgent, proxyProperties);
    }

    // Runnable interface

    /**
     * 実処理.
     */
    @Override
    public void run() {
        int result = doTask();
        switch (result) {
        case RESULT_SUCCEEDED:
            onSucceeded();
            break;

        case RESULT_FAILED:
            onFailed();
            break;

        case RESULT_ABORTED:
            onAborted();
            break;

        case RESULT_PROXY_AUTH_REQUIRED:
            onRequiredProxyAuthetication();
            break;

        case RESULT_PROXY_UNRESOLVED:
            onUnresolvedProxyHost();
            break;

        default:
            throw new InternalError(String.format(
                    "doTask() returned unexpected value(%d).", result));
        }
    }

    // BaseTask overrides..

    @Override
    protected void abortImpl() {
        // Called from abort() while BaseTask holds its status lock, so holding mRequestLock while
        // waiting on that lock elsewhere could deadlock.
        synchronized(mRequestLock) {
            if (mRequest != null) {
                mRequest.abort();
            }
        }
    }

    // privates

    /**
     * 処理.
     *
     * @return 実行結果.
     */
    private int doTask() {
        if (waitForAbort(mConfig.getWaitMsForAbort())) {
            logv("canceled by user while waiting abort or pause.");
            return RESULT_ABORTED;
        }

        // With a retry count of 3, attempts 1, 2 and 3 run, shouldContinueTask(4) is false, and
        // the loop falls through to RESULT_FAILED; with 0 it never breaks here.
        for (int tryingCount = 1; ; tryingCount++) {
            if (!shouldContinueTask(tryingCount)) {
                break;
            }

            synchronized (mRequestLock) {
                mRequest = createRequest();
            }

            logv(String.format("doRequestAborting (%d times)..", tryingCount));
            // A false return ends the whole task as failed with no retry; mRequest is cleared
            // first so a later abort finds nothing stale.
            if (!doRequestAborting()) {
                logv("doRequestAborting done. exit.");
                synchronized (mRequestLock) {
                    mRequest = null;
                }
                return RESULT_FAILED;
            }
            logv("doRequestAborting done.");
            synchronized (mRequestLock) {
                mRequest = null;
            }

            // プロキシステータスチェック.
            Client.ProxyStatus proxyStatus = mClient.getProxyStatus();
            // Proxy problems end the task at once with no retry, and are checked before abort, so
            // they take precedence.
            if (proxyStatus == Client.ProxyStatus.AUTH_REQUIRED) {
                return RESULT_PROXY_AUTH_REQUIRED;
            } else if (proxyStatus == Client.ProxyStatus.UNRESOLVED) {
                return RESULT_PROXY_UNRESOLVED;
            }

            // Checked after the response because abortImpl may have cut the request short, which
            // must count as aborted rather than be judged for success.
            if (hasAbortRequested()) {
                logv("canceled by user after responsed.");
                return RESULT_ABORTED;
            }

            if (requestSucceeded()) {
                return RESULT_SUCCEEDED;
            }

            // While paused, this wait lasts until resume or abort.
            if (waitForAbort(mConfig.getRetryIntervalMs())) {
                logv("canceled by user after reponsed on failed.");
                return RESULT_ABORTED;
            }
        }

        return RESULT_FAILED;
    }

    /**
     * サブクラス処理.
     * HTTPリクエストオブジェクトを生成する.
     *
     * @return リクエスト.
     */
    protected abstract Client.Request createRequest();

    /**
     * サブクラス処理.
     * リクエストを実行する.
     */
    protected abstract void doRequest();

    /**
     * サブクラス処理.
     * リクエストした結果として成功したとみなせるかを返却する.
     *
     * @return 成功とみなせるなら true.
     */
    protected abstract boolean requestSucceeded();

    /**
     * サブクラス処理.
     * 停止要求で中断可能な形でリクエストを実行する.
     *
     * @return 処理を継続できない場合は false.
     */
    protected abstract boolean doRequestAborting();

    /**
     * サブクラス処理.
     * HTTP リクエストが全て成功した場合の処理.
     */
    protected abstract void onSucceeded();

    /**
     * サブクラス処理.
     * HTTP リクエストが失敗した(リトライ込み) 場合の処理.
     */
    protected abstract void onFailed();

    /**
     * サブクラス処理.
     * HTTP リクエストが停止要求を受諾された場合に処理.
     */
    protected abstract void onAborted();

    /**
     * サブクラス処理.
     * HTTP リクエストがプロキシ認証エラーの状態の場合に処理.
     */
    protected abstract void onRequiredProxyAuthetication();

    /**
     * サブクラス処理.
     * HTTP リクエストがプロキシ解決エラーの場合に処理.
     */
    protected abstract void onUnresolvedProxyHost();
}
