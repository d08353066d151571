package jp.co.telvezo.net.proxy;

import java.net.URI;

/**
 * プロキシ設定.
 */
public class ProxyProperties {
    public String host;
    public int port;
    public String userName;
    public String password;

    // プロキシを使わないホスト (カンマ区切り)
    private final String mExclusionList;

    /**
     * コンストラクタ.
     *
     * @param host プロキシホスト.
     * @param port プロキシポート.
     * @param userName ユーザー名 (認証なしの場合は null).
     * @param password パスワード.
     * @param exclusionList プロキシを使わないホストのカンマ区切りリスト (無い場合は null).
     */
    public ProxyProperties(String host, int port, String userName, String password,
            String exclusionList) {
        this.host = host;
        this.port = port;
        this.userName = userName;
        this.password = password;
        mExclusionList = exclusionList;
    }

    /**
     * @return ホストとポートが設定されていれば true.
     */
    public boolean isEnabled() {
        return (host != null && !host.isEmpty() && port > 0);
    }

    /**
     * @return ユーザー名が設定されていれば true.
     */
    public boolean hasCredential() {
        return (userName != null && !userName.isEmpty());
    }

    /**
     * url へのアクセスがプロキシを通るべきかを返す.
     *
     * @param url アクセス先 URL.
     * @return 有効で、url のホストが除外リストに無ければ true.
     */
    public boolean shouldPassProxy(String url) {
        if (!isEnabled()) {
            return false;
        }
        String target = URI.create(url).getHost();
        if (mExclusionList == null || target == null) {
            return true;
        }
        for (String excluded : mExclusionList.split(",")) {
            if (excluded.trim().equalsIgnoreCase(target)) {
                return false;
            }
        }
        return true;
    }
}
