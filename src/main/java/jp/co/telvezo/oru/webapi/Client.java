/*
 * Sends HTTP requests to the Web API server under ServerConfig's base URL, going through an HTTP
 * proxy only when ProxyProperties says the URL should. newRequest() builds a Request bound to this
 * Client. Its execute() runs synchronously and stores the response code and body, and abort() may
 * cut it short from another thread. The proxy outcome of the latest execute() on any Request of
 * this Client lands in one shared volatile field, which getProxyStatus() reads.
 */
package jp.co.telvezo.oru.webapi;

import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import jp.co.telvezo.net.proxy.ProxyProperties;

/**
 * Web API クライアント.
 */
public class Client {
    // デバック用
    private static final String TAG = "Client";

    // 接続・読み込みタイムアウト (ミリ秒)
    private static final int TIMEOUT_MS = 30000;

    /**
     * 直前のリクエストのプロキシ状態.
     */
    public enum ProxyStatus {
        // プロキシエラーなし
        NONE,
        // プロキシ認証が必要 (407)
        AUTH_REQUIRED,
        // プロキシホストが解決できない
        UNRESOLVED
    }

    private final ServerConfig mServerConfig;
    private final String mUserAgent;
    private final ProxyProperties mProxyProperties;

    /**
     * This field is shared by every Request of this Client and reset by each execute(), so with
     * concurrent requests it shows whichever request wrote it last.
     */
    private volatile ProxyStatus mProxyStatus = ProxyStatus.NONE;

    /**
     * コンストラクタ.
     *
     * @param serverConfig サーバ設定.
     * @param userAgent User-Agent.
     * @param proxyProperties プロキシ(使用しない場合は、null).
     */
    public Client(ServerConfig serverConfig, String userAgent, ProxyProperties proxyProperties) {
        mServerConfig = serverConfig;
        mUserAgent = userAgent;
        mProxyProperties = proxyProperties;
    }

    /**
     * @return 直前のリクエストのプロキシ状態.
     */
    public ProxyStatus getProxyStatus() {
        return mProxyStatus;
    }

    /**
     * リクエストを生成する.
     *
     * @param method HTTP メソッド.
     * @param path ベース URL 以下のパス.
     * @param body リクエストボディ (無い場合は null).
     * @return リクエスト.
     */
    public Request newRequest(String method, String path, String body) {
        return new Request(method, mServerConfig.getBaseUrl() + path, body);
    }

    /**
     * HTTP リクエスト. 別スレッドから abort() で中断できる.
     */
    public class Request {
        private final String mMethod;
        private final String mUrl;
        private final String mBody;

        // mConnection, mAborted へのアクセス用ロック
        private final Object mLock = new Object();
        private HttpURLConnection mConnection = null;
        private boolean mAborted = false;

        /**
         * These stay at -1 and null until an execute() receives a response.
         */
        private int mResponseCode = -1;
        private String mResponseBody = null;

        Request(String method, String url, String body) {
            mMethod = method;
            mUrl = url;
            mBody = body;
        }

        /**
         * リクエストを実行する.
         *
         * @return 応答を受け取れば true. 失敗・中断した場合は false.
         */
        public boolean execute() {
            // Cleared first, so a proxy error left by an earlier request is not reported for this
            // one.
            mProxyStatus = ProxyStatus.NONE;
            Proxy proxy = Proxy.NO_PROXY;
            // A null ProxyProperties, a disabled one, or a URL host on the exclusion list leaves
            // the request direct with NO_PROXY.
            if (mProxyProperties != null && mProxyProperties.shouldPassProxy(mUrl)) {
                InetSocketAddress address =
                        new InetSocketAddress(mProxyProperties.host, mProxyProperties.port);
                // Building an InetSocketAddress from a host name tries to resolve it. If that
                // fails, the request ends with UNRESOLVED before any connection is opened.
                if (address.isUnresolved()) {
                    Log.w(TAG, "proxy host is unresolved: " + mProxyProperties.host);
                    mProxyStatus = ProxyStatus.UNRESOLVED;
                    return false;
                }
                proxy = new Proxy(Proxy.Type.HTTP, address);
            }

            HttpURLConnection connection = null;
            try {
                connection = (HttpURLConnection) new URL(mUrl).openConnection(proxy);
                // The abort flag is checked and the connection published under one lock. An
                // abort() before this point makes execute() return false, while the finally block
                // still disconnects the new connection. An abort() after it finds mConnection and
                // disconnects it.
                synchronized (mLock) {
                    if (mAborted) {
                        return false;
                    }
                    mConnection = connection;
                }
                connection.setRequestMethod(mMethod);
                connection.setConnectTimeout(TIMEOUT_MS);
                connection.setReadTimeout(TIMEOUT_MS);
                connection.setRequestProperty("User-Agent", mUserAgent);
                // Basic credentials are sent only when a proxy is in use and a user name is set. A
                // null password becomes empty, so user "user" with no password encodes "user:".
                if (proxy != Proxy.NO_PROXY && mProxyProperties.hasCredential()) {
                    String credential = mProxyProperties.userName + ":"
                            + (mProxyProperties.password == null ? "" : mProxyProperties.password);
                    connection.setRequestProperty("Proxy-Authorization", "Basic "
                            + Base64.getEncoder().encodeToString(
                                    credential.getBytes(StandardCharsets.UTF_8)));
                }
                // setDoOutput must be set before getOutputStream(). The body is written as UTF-8
                // and its stream is closed before the response is read.
                if (mBody != null) {
                    connection.setDoOutput(true);
                    try (OutputStream out = connection.getOutputStream()) {
                        out.write(mBody.getBytes(StandardCharsets.UTF_8));
                    }
                }

                // A failure while connecting, sending or reading surfaces as an IOException, which
                // the catch block turns into false.
                int code = connection.getResponseCode();
                // A 407 is recorded as AUTH_REQUIRED only when a proxy was used. execute() still
                // returns true, carrying the 407 code and its body.
                if (code == HttpURLConnection.HTTP_PROXY_AUTH && proxy != Proxy.NO_PROXY) {
                    mProxyStatus = ProxyStatus.AUTH_REQUIRED;
                }
                // For codes 400 and up, the body comes from getErrorStream(), which can return
                // null; readAll then gives an empty string.
                InputStream in = (code >= 400)
                        ? connection.getErrorStream() : connection.getInputStream();
                mResponseBody = readAll(in);
                // The code is stored only after the body has been read, so a read failure leaves
                // both mResponseCode and mResponseBody unchanged.
                mResponseCode = code;
                return true;
            } catch (IOException e) {
                Log.w(TAG, e.toString());
                return false;
            } finally {
                // Disconnecting here releases the connection on every path, including an abort
                // that came before the connection was published.
                if (connection != null) {
                    connection.disconnect();
                }
            }
        }

        /**
         * 実行中のリクエストを中断する. 別スレッドから呼ばれる.
         */
        public void abort() {
            // mAborted is never reset, so a Request aborted once returns false from every later
            // execute(). Disconnecting under the lock orders this call against execute()'s publish
            // of mConnection.
            synchronized (mLock) {
                mAborted = true;
                if (mConnection != null) {
                    mConnection.disconnect();
                }
            }
        }

        /**
         * @return 応答コード. 応答が無い場合は -1.
         */
        public int getResponseCode() {
            return mResponseCode;
        }

        /**
         * @return 応答ボディ. 応答が無い場合は null.
         */
        public String getResponseBody() {
            return mResponseBody;
        }

        /**
         * A null stream yields an empty string. Otherwise the stream is read to its end as UTF-8
         * and closed by try-with-resources.
         */
        private String readAll(InputStream in) throws IOException {
            if (in == null) {
                return "";
            }
            try (InputStream input = in) {
                return new String(input.readAllBytes(), StandardCharsets.UTF_8);
            }
        }
    }
}
