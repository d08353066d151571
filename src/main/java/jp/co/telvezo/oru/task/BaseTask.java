package jp.co.telvezo.oru.task;

import android.util.Log;

/**
 * 基底タスククラス.
 */
public abstract class BaseTask implements Runnable {
    // デバック用
    private static final String TAG = "BaseTask";

    // 停止制御用
    private final Object mStatusLock = new Object();

    // 停止要求が出ていれば true
    private boolean mAbortRequested = false;

    // 一時停止要求が出ていれば true
    private boolean mPaused = false;

    // オプション
    protected final Config mConfig;

    /**
     * コンストラクタ.
     *
     * @param config オブション.
     */
    public BaseTask (Config config) {
        // A Config is required because shouldContinueTask and subclasses read retry settings from
        // it.
        if (config == null) {
            throw new IllegalArgumentException("config is null.");
        }
        mConfig = config;
    }

    /**
     * 停止要求.
     *
     * @return abort 要求が受理されれば true.
     */
    public boolean abort() {
        logv("abort..");
        synchronized (mStatusLock) {
            // Only the first abort is accepted, so abortImpl runs at most once per task.
            if (mAbortRequested) {
                logv("abort -> already aborted.");
                return false;
            }

            logv("abort -> ok.");
            mAbortRequested = true;
            // abortImpl runs while mStatusLock is held and before waiters are woken, so a subclass
            // can cancel work in progress before waitForAbort returns true; overrides must not
            // wait on anything that needs this lock.
            abortImpl();
            mStatusLock.notifyAll();
            return true;
        }
    }

    /**
     * 一時停止要求.
     *
     * @return 一時停止要求が受理されれば true.
     */
    public boolean pause() {
        logv("pause..");
        synchronized (mStatusLock) {
            // Abort is final: after it, pause and resume are always refused.
            if (mAbortRequested) {
                logv("pause -> aborted.");
                return false;
            }
            if (mPaused) {
                logv("pause -> already paused.");
                return false;
            }

            logv("pause -> ok.");
            mPaused = true;
            mStatusLock.notifyAll();
            return true;
        }
    }

    /**
     * レジューム.
     *
     * @return resume 要求にうけつけられかつ pause 中であったら true.
     */
    public boolean resume() {
        logv("resume..");
        synchronized (mStatusLock) {
            if (mAbortRequested) {
                logv("resume -> aborted.");
                return false;
            }

            if (!mPaused) {
                logv("resume -> already running.");
                return false;
            }

            logv("resume -> ok.");
            mPaused = false;
            mStatusLock.notifyAll();
            return true;
        }
    }

    /**
     * 中断要求が来るまでタイムアウトするまで待つ.
     * このメソッドは、タイムアウトするか、中断要求か再開が来るまでブロックする.
     * 一時停止開始または停止要求が来ていればそれが再開または停止するまで待つ。その後タイムアウト
     * したかを返す.
     *
     * @param timeoutMs タイムアウト (ミリ秒).
     * @return タイムアウトしたら false, 中断された場合は true.
     */
    protected boolean waitForAbort(long timeoutMs) {
        synchronized (mStatusLock) {
            // An abort that came before this call ends the wait at once, even while paused.
            while (!mAbortRequested && (mPaused || timeoutMs > 0)) {
                long beforeMs = System.currentTimeMillis();
                try {
                    // 一時停止後の待ち合わせ. 途中で再開されるかもしれない.
                    if (mPaused) {
                        mStatusLock.wait();
                    } else {
                        mStatusLock.wait(timeoutMs);
                    }
                    // Abort is checked before pause, so an abort during a pause returns true.
                    if (mAbortRequested) {
                        // 途中で停止要求が来たので
                        return true;
                    }
                    // A resume also ends the wait with false, even if time remains.
                    if (!mPaused) {
                        // 停止要求なしにタイムアウトしたので.
                        return false;
                    }
                } catch (InterruptedException e) {
                    Log.w(TAG, e.toString());
                }

                // Reached after an interrupt or a wake-up while paused. For example, a timeout of
                // 1000 interrupted after 300 ms retries with 700.
                if (!mPaused) {
                    //　一時停止中でなければ、残り時間からリトライ
                    timeoutMs -= (System.currentTimeMillis() - beforeMs);
                    Log.d(TAG, String.format("wait time to left: %d [ms]", timeoutMs));
                }
            }
            return mAbortRequested;
        }
    }

    /**
     * 停止要求があったかを調べる.
     *
     * @return abort 要求があった場合は true.
     */
    protected boolean hasAbortRequested() {
        synchronized (mStatusLock) {
            return mAbortRequested;
        }
    }

    /**
     * リトライを続けるべきかの条件.
     *
     * @param tryingCount この呼び出しによってこれから行う試行回数. 最初は 1.
     * @return 現在の試行回数を超えてリトライ可能なら true. そうでなければ false.
     */
    protected boolean shouldContinueTask(int tryingCount) {
        // A retry count of 0 means unlimited attempts. Otherwise a count of 3 allows attempts 1, 2
        // and 3.
        if (mConfig.getRetryCount() == 0) {
            // infinite.
            return true;
        } else {
            return (tryingCount <= mConfig.getRetryCount());
        }
    }

    // overridables.

    /**
     * 停止要求が呼ばれた時の処理.
     * 継承先で各駆動系への停止要求などをする際に使用. 停止制御のロック中に呼ばれるので
     * 特定の条件下ではデッドロックになる可能性があるので注意.
     */
    protected void abortImpl() {
        // do nothing.
    }

    /**
     * ログ.
     *
     * @param msg メッセージ.
     */
    protected void logv(String msg) {
        Log.v(TAG, String.format("%s %s", this.getClass().getSimpleName(), msg));
    }
}
