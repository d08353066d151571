package jp.co.telvezo.oru.base;

/**
 * NativeRemoteTask のステータスコード.
 */
public final class OruStatus {
    // 接続失敗
    public static final int CONNECTION_FAILED = 801;

    // セッション拒否
    public static final int SESSION_REJECTED = 802;

    // プロキシ認証失敗
    public static final int PROXY_AUTHENTICATION_FAILED = 803;

    // セッション開始
    public static final int SESSION_OPENED = 810;

    // セッション正常終了
    public static final int SESSION_CLOSED = 811;

    // セッション切断
    public static final int SESSION_LOST = 812;

    private OruStatus() {
    }

    /**
     * リトライすべきステータスかを調べる.
     *
     * @param status ステータス.
     * @return 接続失敗かセッション切断なら true.
     */
    public static boolean shouldRetry(int status) {
        return (status == CONNECTION_FAILED || status == SESSION_LOST);
    }
}
