/*
 * STAND-IN: the operator's server, which can't be had here. It listens on a loopback port and
 * speaks the line protocol of the native peer stand-in (jp.co.telvezo.oru.peer.NativeRemoteTask):
 * it accepts the session ids that it is given (OPENED; else REJECTED, then it closes), answers a
 * leading CONNECT request as a proxy would (200, or 407 when it was given proxy credentials that
 * the request doesn't carry), and can end every open session with CLOSE or drop it.
 */
package jp.co.telvezo.stubs;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * オペレータのサーバ (スタンドイン).
 */
public class OperatorServer implements Closeable {
    private final Set<String> mSessionIds;
    private final ServerSocket mServerSocket;
    private final List<Socket> mOpenSessions = new CopyOnWriteArrayList<>();
    private final List<String> mReceivedLines = new ArrayList<>();

    // 要求する Proxy-Authorization の値 (プロキシ認証なしの場合は null)
    private volatile String mProxyAuthorization = null;

    /**
     * ループバックの空きポートで待ち受けを始める.
     *
     * @param sessionIds 受け付けるセッション ID.
     */
    public OperatorServer(String... sessionIds) throws IOException {
        mSessionIds = Set.of(sessionIds);
        mServerSocket = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        startThread(this::acceptLoop);
    }

    public int getPort() {
        return mServerSocket.getLocalPort();
    }

    /**
     * CONNECT 要求にプロキシ認証を求める.
     */
    public void requireProxyCredential(String userName, String password) {
        String credential = userName + ":" + password;
        mProxyAuthorization = "Basic " + Base64.getEncoder()
                .encodeToString(credential.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * 開いている全セッションに CLOSE を送る.
     */
    public void closeSessions() throws IOException {
        for (Socket socket : mOpenSessions) {
            send(socket, "CLOSE\n");
        }
    }

    /**
     * 開いている全セッションの接続を切る.
     */
    public void dropSessions() throws IOException {
        for (Socket socket : mOpenSessions) {
            socket.close();
        }
    }

    /**
     * peer から line が届くまで待つ.
     *
     * @return timeoutMs 以内に届けば true.
     */
    public boolean awaitLine(String line, long timeoutMs) throws InterruptedException {
        long deadline = System.currentTimeMillis() + timeoutMs;
        synchronized (mReceivedLines) {
            while (!mReceivedLines.contains(line)) {
                long left = deadline - System.currentTimeMillis();
                if (left <= 0) {
                    return false;
                }
                mReceivedLines.wait(left);
            }
            return true;
        }
    }

    @Override
    public void close() throws IOException {
        mServerSocket.close();
        dropSessions();
    }

    private void acceptLoop() {
        try {
            while (true) {
                Socket socket = mServerSocket.accept();
                startThread(() -> serve(socket));
            }
        } catch (IOException e) {
            // closed.
        }
    }

    private void serve(Socket socket) {
        try (Socket s = socket) {
            BufferedReader in = new BufferedReader(
                    new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
            String line = in.readLine();
            if (line != null && line.startsWith("CONNECT ")) {
                String authorization = null;
                String header;
                while ((header = in.readLine()) != null && !header.isEmpty()) {
                    if (header.toLowerCase(Locale.ROOT).startsWith("proxy-authorization:")) {
                        authorization = header.substring(header.indexOf(':') + 1).trim();
                    }
                }
                String expected = mProxyAuthorization;
                if (expected != null && !expected.equals(authorization)) {
                    send(s, "HTTP/1.1 407 Proxy Authentication Required\r\n"
                            + "Proxy-Authenticate: Basic realm=\"operator\"\r\n\r\n");
                    return;
                }
                send(s, "HTTP/1.1 200 Connection established\r\n\r\n");
                line = in.readLine();
            }
            String[] open = String.valueOf(line).split(" ");
            received(line);
            if (open.length != 3 || !open[0].equals("OPEN") || !mSessionIds.contains(open[1])) {
                send(s, "REJECTED\n");
                return;
            }
            mOpenSessions.add(s);
            send(s, "OPENED\n");
            while ((line = in.readLine()) != null) {
                received(line);
            }
        } catch (IOException e) {
            // dropped.
        } finally {
            mOpenSessions.remove(socket);
        }
    }

    private void received(String line) {
        synchronized (mReceivedLines) {
            mReceivedLines.add(line);
            mReceivedLines.notifyAll();
        }
    }

    private static void send(Socket socket, String text) throws IOException {
        socket.getOutputStream().write(text.getBytes(StandardCharsets.UTF_8));
    }

    private static void startThread(Runnable runnable) {
        Thread thread = new Thread(runnable, "OperatorServer");
        thread.setDaemon(true);
        thread.start();
    }
}
