package jp.co.telvezo.oru.task;

/**
 * タスクのオプション.
 */
public class Config {
    // リトライ回数 (0 は無制限)
    private final int mRetryCount;

    // 開始前に中断要求を待つ時間 (ミリ秒)
    private final long mWaitMsForAbort;

    // リトライ間隔 (ミリ秒)
    private final long mRetryIntervalMs;

    /**
     * コンストラクタ.
     *
     * @param retryCount リトライ回数. 0 は無制限.
     * @param waitMsForAbort 開始前に中断要求を待つ時間 (ミリ秒).
     * @param retryIntervalMs リトライ間隔 (ミリ秒).
     */
    public Config(int retryCount, long waitMsForAbort, long retryIntervalMs) {
        mRetryCount = retryCount;
        mWaitMsForAbort = waitMsForAbort;
        mRetryIntervalMs = retryIntervalMs;
    }

    /**
     * @return リトライ回数. 0 は無制限.
     */
    public int getRetryCount() {
        return mRetryCount;
    }

    /**
     * @return 開始前に中断要求を待つ時間 (ミリ秒).
     */
    public long getWaitMsForAbort() {
        return mWaitMsForAbort;
    }

    /**
     * @return リトライ間隔 (ミリ秒).
     */
    public long getRetryIntervalMs() {
        return mRetryIntervalMs;
    }
}
