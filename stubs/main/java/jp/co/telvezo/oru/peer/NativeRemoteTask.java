/*
 * STAND-IN: the JNI bridge of the native remote-support engine, which can't be had here.
 * Written from RemoteSupportTask's calls alone. It holds the session over plain TCP (no TLS;
 * rootPem only has to be non-empty), speaking the line protocol of the operator stand-in
 * (stubs/test/java/jp/co/telvezo/stubs/OperatorServer.java):
 *   peer -> operator: OPEN <sessionId> <relay|direct>, BYE
 *   operator -> peer: OPENED | REJECTED, then CLOSE
 * A proxy is asked for an HTTP CONNECT first.
 */
package jp.co.telvezo.oru.peer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.co.telvezo.oru.base.OruStatus;

/**
 * ネイティブのリモートタスク (スタンドイン).
 * progress() は実行中 0 を返し、終了後のステータスを getStatus() で一度返した後は 1 を返す.
 */
public final class NativeRemoteTask {
    private static final Pattern URL = Pattern.compile("orcprs://([^:/]+):(\\d+)/");
    private static final Pattern PROXY_URL =
            Pattern.compile("proxy://(?:([^:@/]*):([^@/]*)@)?([^:@/]+):(\\d+)/");
    private static final int CONNECT_TIMEOUT_MS = 5000;

    private static final AtomicLong sNextId = new AtomicLong(1);
    private static final Map<Long, Peer> sPeers = new ConcurrentHashMap<>();

    private NativeRemoteTask() {
    }

    public static long construct(String url, boolean usesRelay, String sessionId,
            String rootPem) {
        return create(url, usesRelay, null, sessionId, rootPem);
    }

    public static long constructWithProxy(String url, boolean usesRelay, String proxyUrl,
            String sessionId, String rootPem) {
        if (proxyUrl == null) {
            return 0;
        }
        return create(url, usesRelay, proxyUrl, sessionId, rootPem);
    }

    public static int progress(long id) {
        Peer peer = sPeers.get(id);
        return (peer == null || peer.hasEndReported()) ? 1 : 0;
    }

    public static int getStatus(long id) {
        Peer peer = sPeers.get(id);
        return (peer == null) ? 0 : peer.reportStatus();
    }

    public static int close(long id) {
        Peer peer = sPeers.get(id);
        return (peer == null) ? -1 : peer.close();
    }

    public static void destruct(long id) {
        Peer peer = sPeers.remove(id);
        if (peer != null) {
            peer.end(OruStatus.SESSION_CLOSED);
        }
    }

    private static long create(String url, boolean usesRelay, String proxyUrl,
            String sessionId, String rootPem) {
        if (url == null || sessionId == null || rootPem == null || rootPem.isEmpty()) {
            return 0;
        }
        Matcher target = URL.matcher(url);
        Matcher proxy = (proxyUrl == null) ? null : PROXY_URL.matcher(proxyUrl);
        if (!target.matches() || (proxy != null && !proxy.matches())) {
            return 0;
        }
        long id = sNextId.getAndIncrement();
        Peer peer = new Peer(target, proxy, usesRelay, sessionId);
        sPeers.put(id, peer);
        Thread thread = new Thread(peer, "NativeRemoteTask-" + id);
        thread.setDaemon(true);
        thread.start();
        return id;
    }

    // 一つのセッション.
    private static final class Peer implements Runnable {
        private final String mHost;
        private final int mPort;
        private final Matcher mProxy;
        private final boolean mUsesRelay;
        private final String mSessionId;
        private final Socket mSocket = new Socket();

        private int mStatus = 0;
        private boolean mEnded = false;
        private boolean mEndReported = false;

        Peer(Matcher target, Matcher proxy, boolean usesRelay, String sessionId) {
            mHost = target.group(1);
            mPort = Integer.parseInt(target.group(2));
            mProxy = proxy;
            mUsesRelay = usesRelay;
            mSessionId = sessionId;
        }

        @Override
        public void run() {
            try {
                BufferedReader in = connect();
                if (in == null) {
                    return;
                }
                send("OPEN " + mSessionId + (mUsesRelay ? " relay" : " direct"));
                if (!"OPENED".equals(in.readLine())) {
                    end(OruStatus.SESSION_REJECTED);
                    return;
                }
                synchronized (this) {
                    if (!mEnded) {
                        mStatus = OruStatus.SESSION_OPENED;
                    }
                }
                String line;
                while ((line = in.readLine()) != null) {
                    if (line.equals("CLOSE")) {
                        end(OruStatus.SESSION_CLOSED);
                        return;
                    }
                }
                end(OruStatus.SESSION_LOST);
            } catch (IOException e) {
                fail();
            }
        }

        // 開いていたセッションなら切断, そうでなければ接続失敗として終了する.
        private synchronized void fail() {
            end(mStatus == OruStatus.SESSION_OPENED
                    ? OruStatus.SESSION_LOST : OruStatus.CONNECTION_FAILED);
        }

        // 接続先 (プロキシ経由の場合はプロキシ) に接続する. 失敗した場合は終了して null を返す.
        private BufferedReader connect() throws IOException {
            if (mProxy == null) {
                mSocket.connect(new InetSocketAddress(mHost, mPort), CONNECT_TIMEOUT_MS);
                return reader();
            }
            mSocket.connect(new InetSocketAddress(mProxy.group(3),
                    Integer.parseInt(mProxy.group(4))), CONNECT_TIMEOUT_MS);
            String authority = mHost + ":" + mPort;
            StringBuilder request = new StringBuilder("CONNECT " + authority + " HTTP/1.1\r\n")
                    .append("Host: ").append(authority).append("\r\n");
            if (mProxy.group(1) != null) {
                String credential = mProxy.group(1) + ":" + mProxy.group(2);
                request.append("Proxy-Authorization: Basic ").append(Base64.getEncoder()
                        .encodeToString(credential.getBytes(StandardCharsets.UTF_8)))
                        .append("\r\n");
            }
            // send() が改行を足すので, ヘッダの終わりの空行になる.
            send(request.append("\r").toString());

            BufferedReader in = reader();
            String[] statusLine = String.valueOf(in.readLine()).split(" ");
            String header;
            do {
                header = in.readLine();
            } while (header != null && !header.isEmpty());
            String code = (statusLine.length > 1) ? statusLine[1] : "";
            if (code.equals("200")) {
                return in;
            }
            end(code.equals("407")
                    ? OruStatus.PROXY_AUTHENTICATION_FAILED : OruStatus.CONNECTION_FAILED);
            return null;
        }

        private BufferedReader reader() throws IOException {
            return new BufferedReader(
                    new InputStreamReader(mSocket.getInputStream(), StandardCharsets.UTF_8));
        }

        private void send(String line) throws IOException {
            mSocket.getOutputStream().write((line + "\n").getBytes(StandardCharsets.UTF_8));
            mSocket.getOutputStream().flush();
        }

        synchronized int close() {
            if (mEnded) {
                return -1;
            }
            if (mStatus == OruStatus.SESSION_OPENED) {
                try {
                    send("BYE");
                } catch (IOException e) {
                    // the connection is closed below anyway.
                }
            }
            end(OruStatus.SESSION_CLOSED);
            return 0;
        }

        // 最初の終了ステータスだけを残し, 接続を閉じる.
        synchronized void end(int status) {
            if (!mEnded) {
                mStatus = status;
                mEnded = true;
            }
            try {
                mSocket.close();
            } catch (IOException e) {
                // already closed.
            }
        }

        synchronized int reportStatus() {
            if (mEnded) {
                mEndReported = true;
            }
            return mStatus;
        }

        synchronized boolean hasEndReported() {
            return mEndReported;
        }
    }
}
