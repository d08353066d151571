package jp.co.telvezo.oru.webapi;

/**
 * Web API サーバ設定.
 */
public class ServerConfig {
    // ベース URL (例: http://host:port/api)
    private final String mBaseUrl;

    /**
     * コンストラクタ.
     *
     * @param baseUrl Web API サーバのベース URL.
     */
    public ServerConfig(String baseUrl) {
        mBaseUrl = baseUrl;
    }

    public String getBaseUrl() {
        return mBaseUrl;
    }
}
